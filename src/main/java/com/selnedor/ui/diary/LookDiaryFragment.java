/*
 * Hosts two child fragments, the received list and the sent list, in one container and switches
 * between them with a radio group. They are found by tag first, so instances the child manager
 * already holds are reused, and they are created only when missing. Switching uses show and hide
 * rather than replace, so each tab keeps its views and state while hidden.
 */
package com.selnedor.ui.diary;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.talvifen.pn.R;

public class LookDiaryFragment extends Fragment {

	private FragmentManager manager;
	private FragmentTransaction ft;
	private Fragment received, send;

	private RadioGroup group;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_look_diary, container, false);
		initViews(view);
		return view;
	}

	private void initViews(View view) {
		manager = getChildFragmentManager();
		// Used only for the first display; the tab listener opens its own transaction for each
		// switch.
		ft = manager.beginTransaction();
		received = manager.findFragmentByTag("received");
		send = manager.findFragmentByTag("send");
		if (received == null) {
			received = new ReceivedDiaryFragment();
		}
		if (send == null) {
			send = new SendDiaryFragment();
		}
		group = (RadioGroup) view.findViewById(R.id.group);
		group.setOnCheckedChangeListener(new TabChangeListener());

		// 默认显示首页
		if (!received.isAdded()) {
			ft.add(R.id.look_content, received, "received");
		}
		ft.commit();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		// Tells whichever child is not hidden that it is shown, whatever value hidden has.
		if (received.isHidden()) {
			send.onHiddenChanged(false);
		}
		if (send.isHidden()) {
			received.onHiddenChanged(false);
		}
		super.onHiddenChanged(hidden);
	}

	private class TabChangeListener implements RadioGroup.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			FragmentTransaction ft = manager.beginTransaction();
			if (checkedId == R.id.received) {
				// Fragment已加载
				if (received.isAdded()) {
					ft.show(received);
				} else {
					ft.add(R.id.look_content, received, "received");
				}

				// 隐藏另外一个片段
				if (send.isAdded()) {
					ft.hide(send);
				}

				ft.commit();
			} else if (checkedId == R.id.send) {
				if (send.isAdded()) {
					ft.show(send);
				} else {
					ft.add(R.id.look_content, send, "send");
				}

				if (received.isAdded()) {
					ft.hide(received);
				}

				ft.commit();
			}
		}
	}

}
