package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone's screen for the driver (DeviceRun): what it shows and where a tap lands. It shows the top activity's views
 * (its embedded pages included), the open dialogs and popup above them, and the newest toast; a list that the host does
 * not lay out shows the rows its adapter makes, and those rows take taps. No app logic, no screen of the app named.
 */
final class Screen {

	private int toastsSeen;
	/** The rows that each list that is not laid out showed at the last print, and each such row's list and position. */
	private final Map<AdapterView<?>, List<View>> rows = new WeakHashMap<>();
	private final Map<View, AdapterView<?>> rowList = new WeakHashMap<>();
	private final Map<View, Integer> rowPosition = new WeakHashMap<>();

	/**
	 * The windows a tap can reach, topmost first: the popup open over the topmost window, then that window: the newest open
	 * dialog (a dialog is modal: the activity and older dialogs behind it take no tap), else the activity.
	 */
	List<View> windows(Activity top) {
		List<View> out = new ArrayList<>();
		List<Dialog> dialogs = openDialogs(top);
		View window = !dialogs.isEmpty() ? dialogs.get(0).getWindow().getDecorView() : top != null ? top.getWindow().getDecorView() : null;
		PopupWindow popup = popup(top);
		if (popup != null && popup.getContentView().getApplicationWindowToken() == window.getApplicationWindowToken()) {
			out.add(popup.getContentView());
		}
		if (window != null) {
			out.add(window);
		}
		return out;
	}

	/** The open popup: the newest popup if it is showing over the top activity or one of its open dialogs, else null. */
	private PopupWindow popup(Activity top) {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		IBinder over = popup != null && popup.isShowing() && popup.getContentView() != null ? popup.getContentView().getApplicationWindowToken() : null;
		if (over == null || top == null) {
			return null;
		}
		for (Dialog d : openDialogs(top)) {
			if (d.getWindow().getDecorView().getApplicationWindowToken() == over) {
				return popup;
			}
		}
		return top.getWindow().getDecorView().getApplicationWindowToken() == over ? popup : null;
	}

	/**
	 * The back key, which the topmost window takes: the popup open over it closes, else the key goes down and up to the
	 * newest open dialog (whose key listener or cancel takes it), else to the activity, as a phone sends it.
	 */
	void back(Activity top) {
		PopupWindow popup = popup(top);
		if (popup != null && windows(top).get(0) == popup.getContentView()) {
			popup.dismiss();
			return;
		}
		List<Dialog> dialogs = openDialogs(top);
		Window.Callback to = !dialogs.isEmpty() ? dialogs.get(0) : top;
		long now = SystemClock.uptimeMillis();
		to.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
		to.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
	}

	/** The showing dialogs of the top activity or of a page embedded in it (or of no activity), newest first. */
	private List<Dialog> openDialogs(Activity top) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		List<Dialog> out = new ArrayList<>();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog d = shown.get(i);
			Context c = d.getContext();
			while (c instanceof ContextWrapper && !(c instanceof Activity)) {
				c = ((ContextWrapper) c).getBaseContext();
			}
			if (d.isShowing() && !out.contains(d) && (!(c instanceof Activity) || c == top || ((Activity) c).getParent() == top)) {
				out.add(d);
			}
		}
		return out;
	}

	/** The view with this id name or text: a visible one, in the topmost window first; one not shown takes no step (NotShown). */
	View find(Activity top, String key) {
		List<View> windows = windows(top);
		for (View root : windows) {
			View v = findVisible(root, key);
			if (v != null) {
				return v;
			}
		}
		int id = id(key);
		for (View root : windows) {
			View v = id != 0 ? root.findViewById(id) : null;
			if (v != null) {
				throw new NotShown(name(v) + " is not shown: the step does nothing");
			}
		}
		throw new NotShown("no view shown with id or text '" + key + "': the step does nothing");
	}

	/** A step on a view that is not shown (or on none), which no finger can reach. */
	static final class NotShown extends RuntimeException {
		NotShown(String message) {
			super(message);
		}
	}

	private static int id(String key) {
		Context context = RuntimeEnvironment.getApplication();
		return context.getResources().getIdentifier(key, "id", context.getPackageName());
	}

	/** The visible view under ROOT with this id name, else with this text. */
	private View findVisible(View root, String key) {
		int id = id(key);
		View v = id != 0 ? findVisible(root, x -> x.getId() == id) : null;
		return v != null ? v : findVisible(root, x -> x instanceof TextView && key.contentEquals(((TextView) x).getText()));
	}

	private View findVisible(View v, Predicate<View> wanted) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (wanted.test(v)) {
			return v;
		}
		for (View child : children(v, false)) {
			View found = findVisible(child, wanted);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * A view's children; for a list, its rows by position: the row laid out, or else the row its adapter makes, as the
	 * user would see it after scrolling (made anew when fresh is set, else as last shown).
	 */
	private List<View> children(View v, boolean fresh) {
		List<View> out = new ArrayList<>();
		if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
			AdapterView<?> list = (AdapterView<?>) v;
			if (fresh || !rows.containsKey(list)) {
				List<View> shown = new ArrayList<>();
				for (int i = 0; i < Math.min(list.getAdapter().getCount(), 30); i++) {
					View row = list.getChildAt(i - list.getFirstVisiblePosition());
					if (row == null) {
						row = list.getAdapter().getView(i, null, list);
						rowList.put(row, list);
						rowPosition.put(row, i);
					}
					shown.add(row);
				}
				rows.put(list, shown);
			}
			out.addAll(rows.get(list));
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				out.add(((ViewGroup) v).getChildAt(i));
			}
		}
		return out;
	}

	/** The list inside a view (the view itself, or the first list in a wrapper such as a pull-to-refresh layout). */
	AdapterView<?> list(View v) {
		if (v instanceof AdapterView) {
			return (AdapterView<?>) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				AdapterView<?> found = list(((ViewGroup) v).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Taps row POS of a list: the row's own click listener if it has one, else the list's item click, as a phone does; with
	 * KEY, the view of that id name or text in the row, as click does.
	 */
	void item(View v, int pos, String key) {
		AdapterView<?> list = list(v);
		if (list == null) {
			throw new IllegalArgumentException("no list in " + v);
		}
		if (pos < 0 || pos >= list.getAdapter().getCount()) {
			throw new IllegalArgumentException("the list has " + list.getAdapter().getCount() + " rows");
		}
		List<View> shown = children(list, false);
		View row = pos < shown.size() ? shown.get(pos) : list.getAdapter().getView(pos, null, list);
		if (key != null) {
			View in = findVisible(row, key);
			if (in == null) {
				throw new NotShown("no view shown with id or text '" + key + "' in row " + pos + ": the step does nothing");
			}
			click(in);
		} else if (row.hasOnClickListeners()) {
			row.performClick();
		} else {
			list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
		}
	}

	/** A tap: the view itself or the nearest clickable view around it takes it; a tap on a row goes to its list. */
	void click(View v) {
		for (View x = v; x != null; x = parent(x)) {
			if (rowOf(x) != null && !x.hasOnClickListeners()) {
				AdapterView<?> list = rowOf(x);
				int pos = position(list, x);
				list.performItemClick(x, pos, list.getItemIdAtPosition(pos));
				return;
			}
			if (x.isClickable() || x.hasOnClickListeners()) {
				if (!x.isEnabled()) {
					System.out.println("  " + name(x) + " is disabled");
					return;
				}
				x.performClick();
				return;
			}
		}
		v.performClick();
	}

	/** A long press: the nearest long-clickable view takes it; on a row, the list's item long-click listener. */
	void longClick(View v) {
		for (View x = v; x != null; x = parent(x)) {
			if (x.isLongClickable()) {
				// a long-click listener that answers false lets the finger's release click the view, as on a phone
				if (!x.performLongClick() && x.isClickable()) {
					x.performClick();
				}
				return;
			}
			AdapterView<?> list = rowOf(x);
			if (list != null && list.getOnItemLongClickListener() != null) {
				int pos = position(list, x);
				list.getOnItemLongClickListener().onItemLongClick(list, x, pos, list.getItemIdAtPosition(pos));
				return;
			}
		}
		System.out.println("  nothing answers a long press on " + name(v));
	}

	/** A finger put down on (ACTION_DOWN) or lifted from (ACTION_UP) the middle of a view, as a phone sends it. */
	void touch(View v, int action) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, v.getWidth() / 2f, v.getHeight() / 2f, 0);
		v.dispatchTouchEvent(event);
		event.recycle();
	}

	private View parent(View v) {
		return v.getParent() instanceof View ? (View) v.getParent() : null;
	}

	/** The list a row belongs to (laid out, or made by the adapter for the last print), or null. */
	private AdapterView<?> rowOf(View v) {
		return v.getParent() instanceof AdapterView ? (AdapterView<?>) v.getParent() : rowList.get(v);
	}

	private int position(AdapterView<?> list, View row) {
		return row.getParent() == list ? list.getPositionForView(row) : rowPosition.get(row);
	}

	/** Prints the screen: the top activity's views, then the dialogs and popup open above it, then a new toast. */
	void print(Activity top) {
		if (top != null) {
			System.out.println("  screen: " + top.getClass().getName());
			print(top.getWindow().getDecorView(), "    ");
			for (Dialog d : openDialogs(top)) {
				CharSequence title = shadowOf(d).getTitle();
				System.out.println("  dialog: " + d.getClass().getSimpleName() + (title != null && title.length() > 0 ? " \"" + title + "\"" : ""));
				print(d.getWindow().getDecorView(), "    ");
			}
			PopupWindow popup = popup(top);
			if (popup != null) {
				System.out.println("  popup:");
				print(popup.getContentView(), "    ");
			}
		}
		if (ShadowToast.shownToastCount() > toastsSeen) {
			toastsSeen = ShadowToast.shownToastCount();
			Toast toast = ShadowToast.getLatestToast();
			String text = ShadowToast.getTextOfLatestToast();
			System.out.println("  toast: " + (text != null ? "\"" + text + "\"" : ""));
			if (text == null && toast.getView() != null) {
				print(toast.getView(), "    ");
			}
		}
	}

	private void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		Window page = v.getParent() instanceof View && v.getClass().getName().endsWith("DecorView") ? ReflectionHelpers.getField(v, "mWindow") : null;
		if (page != null && page.getCallback() instanceof Activity) {
			System.out.println(indent + "page: " + page.getCallback().getClass().getName());
		}
		String id = name(v);
		String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\""
				: v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null ? " (" + ((AdapterView<?>) v).getAdapter().getCount() + " items)"
				: PhoneWebView.shown(v, indent);
		if (!id.isEmpty() && !id.startsWith("#android:") || !text.isEmpty()) {
			System.out.println(indent + v.getClass().getSimpleName() + (id.isEmpty() ? "" : " " + id) + text);
		}
		boolean list = v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null;
		List<View> children = children(v, true);
		for (int i = 0; i < children.size(); i++) {
			if (list) {
				System.out.println(indent + "  [" + i + "]");
			}
			print(children.get(i), list ? indent + "    " : indent);
		}
	}

	/** "#name" of a view's id ("#android:name" for the platform's own), or "" when it has none. */
	private static String name(View v) {
		if (v.getId() == View.NO_ID) {
			return "";
		}
		try {
			String pkg = v.getResources().getResourcePackageName(v.getId());
			return "#" + ("android".equals(pkg) ? "android:" : "") + v.getResources().getResourceEntryName(v.getId());
		} catch (RuntimeException e) {
			return "#" + v.getId();
		}
	}
}
