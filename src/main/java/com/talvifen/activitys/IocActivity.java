package com.talvifen.activitys;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.talvifen.view.ioc.ViewInjection;

/**
 * After each setContentView, fills the fields annotated with {@link ViewInjection} with the views
 * of their viewId and wires the named click, long-click, item-click and item-long-click methods of
 * this activity to them. The named methods take the listener's parameters: (View),
 * (AdapterView, View, int, long).
 */
public class IocActivity extends FragmentActivity {

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		injectViews();
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		injectViews();
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		injectViews();
	}

	/*
	 * Click handlers that layouts shared by several screens name in android:onClick. The screens that use the view
	 * override them (one of them throwing JSONException); on the others the view does nothing.
	 */
	public void onBtnRightClicked(View v) throws Exception {
	}

	public void onSearchCancelClicked(View v) {
	}

	public void onSearchSelectIconClicked(View v) {
	}

	public void onBtnSampleValidationClicked(View v) {
	}

	public void onBtnSpotValidationClicked(View v) {
	}

	public void onBtnInterviewValidationClicked(View v) {
	}

	public void onOrderCateLayoutClicked(View v) {
	}

	public void onQPILocationClicked(View v) {
	}

	public void onCorrectiveClicked(View v) {
	}

	public void onRequestSatisfiedClicked(View v) {
	}

	public void onBtnQrCodeClicked(View v) {
	}

	public void onDoneClicked(View v) {
	}

	public void onPunishmentClicked(View v) {
	}

	public void onQpiCodeClicked(View v) {
	}

	public void onQpiDutyLocationClicked(View v) {
	}

	public void onQpiCheckedLocationClicked(View v) {
	}

	public void onQpiTodoLocationClicked(View v) {
	}

	public void onCloseLayoutClicked(View v) {
	}

	public void onProjectLayoutClicked(View v) {
	}

	public void onPeopleLayoutClicked(View v) {
	}

	public void onMajorLayoutClicked(View v) {
	}

	public void onItemLayoutClicked(View v) {
	}

	public void onSourceLayoutClicked(View v) {
	}

	public void onCategoryLayoutClicked(View v) {
	}

	public void onMonthLayoutClicked(View v) {
	}

	public void onRateLayoutClicked(View v) {
	}

	public void onBtnOrderClicked(View v) {
	}

	public void onClickFinishSubmit(View v) {
	}

	private void injectViews() {
		for (Class<?> c = getClass(); c != IocActivity.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				ViewInjection injection = field.getAnnotation(ViewInjection.class);
				if (injection == null) {
					continue;
				}
				View view = findViewById(injection.viewId());
				try {
					field.setAccessible(true);
					field.set(this, view);
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(field.getName(), e);
				}
				if (view != null) {
					bindEvents(view, injection);
				}
			}
		}
	}

	private void bindEvents(View view, ViewInjection injection) {
		final String click = injection.clickMethod();
		final String longClick = injection.longClickMethod();
		final String itemClick = injection.itemClickMethod();
		final String itemLongClick = injection.itemLongClickMethod();
		if (click.length() > 0) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					invoke(click, new Class<?>[] { View.class }, v);
				}
			});
		}
		if (longClick.length() > 0) {
			view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					return Boolean.TRUE.equals(invoke(longClick, new Class<?>[] { View.class }, v));
				}
			});
		}
		if (itemClick.length() > 0 && view instanceof AdapterView) {
			((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					invoke(itemClick, new Class<?>[] { AdapterView.class, View.class, int.class,
							long.class }, parent, v, position, id);
				}
			});
		}
		if (itemLongClick.length() > 0 && view instanceof AdapterView) {
			((AdapterView<?>) view).setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
					return Boolean.TRUE.equals(invoke(itemLongClick, new Class<?>[] { AdapterView.class,
							View.class, int.class, long.class }, parent, v, position, id));
				}
			});
		}
	}

	private Object invoke(String name, Class<?>[] types, Object... args) {
		for (Class<?> c = getClass(); c != null; c = c.getSuperclass()) {
			try {
				Method method = c.getDeclaredMethod(name, types);
				method.setAccessible(true);
				return method.invoke(this, args);
			} catch (NoSuchMethodException e) {
				// look in the superclass
			} catch (InvocationTargetException e) {
				if (e.getCause() instanceof RuntimeException) {
					throw (RuntimeException) e.getCause();
				}
				throw new IllegalStateException(name, e.getCause());
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(name, e);
			}
		}
		throw new IllegalStateException("no method " + name + " in " + getClass().getName());
	}
}
