/*
 * Wires an object to its views by reflection. doInject first calls setContentView with the class's
 * LayoutId value, then assigns each ViewId-annotated field the view found by its id. Finally it
 * hands every id listed on an Event-marked method annotation to ListenerManager, so the method
 * becomes a listener callback. Failures are logged per item and do not stop the rest.
 */
package com.branetix.android.comm.view;

import android.app.Activity;
import android.view.View;

import com.branetix.android.comm.L;
import com.branetix.android.comm.view.annotation.LayoutId;
import com.branetix.android.comm.view.annotation.ViewId;
import com.branetix.android.comm.view.annotation.event.Event;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * 根据注解映射对应的view.
 * 
 */
public class ViewInject {

	/**
	 * 对View及其子view进行注解注入映射. 例如：Activity里面调用ViewInject.inject(this);即可注入完事。
	 * 
	 * @param act Activity实例
	 */
	public static void inject(Activity act) {
		ViewInject.doInject(act, new ViewFinder(act));
	}

	/**
	 * 对自定义View的全部的变量进行注解映射.
	 * 
	 * @param pHandler 自定义的View本身对象.
	 * @param view View为Activity中的rootView，其下的子View都将取到.
	 */
	public static void inject(Object pHandler, View view) {
		ViewInject.doInject(pHandler, new ViewFinder(view));
	}

	/**
	 * 注入具体实现.
	 * 
	 * @param pHandler 对象
	 * @param pFinder 查询器
	 */
	private static void doInject(Object pHandler, ViewFinder pFinder) {
		long start = System.currentTimeMillis();

		Class<?> pClass = pHandler.getClass();
		LayoutId contentViewId = pClass.getAnnotation(LayoutId.class);

		// 对ContentView进行赋值
		if (contentViewId != null) {
			try {
				// getMethod finds public methods, inherited ones included, so an Activity subclass
				// resolves setContentView(int); a class without it fails here, and the error is
				// only logged.
				Method m = pClass.getMethod("setContentView", int.class);
				m.invoke(pHandler, contentViewId.value());
			} catch (Exception e) {
				e.printStackTrace();
				L.e(Arrays.toString(e.getStackTrace()));
			}
		}

		// 遍历view的属性
		Field[] fieldArr = pClass.getDeclaredFields();

		// getDeclaredFields covers only this class's own fields, so annotated fields in a
		// superclass are not injected.
		if (fieldArr != null) {
			for (Field f : fieldArr) {
				ViewId aViewId = f.getAnnotation(ViewId.class);
				if (aViewId != null) {
					View view = pFinder.findViewById(aViewId.value());
					if (view != null) {
						// Allows private fields to be assigned.
						f.setAccessible(true);
						try {
							f.set(pHandler, view);
						} catch (IllegalAccessException e) {
							L.w("inject field fail:" + f.getName());
							e.printStackTrace();
						}
					} else {
						// An id with no matching view leaves the field at its current value.
						L.w("field:" + f.getName() + " not found!");
					}
				}
			}
		}

		Method[] methodArr = pClass.getDeclaredMethods();
		if (methodArr != null) {
			for (Method method : methodArr) {
				// 获取方法的注解参数
				Annotation[] anns = method.getAnnotations();
				if (anns != null) {
					for (Annotation ann : anns) {
						Class<?> annType = ann.annotationType();
						// 获取注解和注解的事件属性
						Event event = annType.getAnnotation(Event.class);
						// A method annotation counts as an event only when its annotation type is
						// itself annotated with Event.
						if (event != null) {
							// 找到了事件了.
							method.setAccessible(true); // 允许调用非public方法
							try {
								// The annotation must declare value() returning an array; for
								// value {a, b}, len is 2 and addListener runs once per id, with
								// each element boxed as an Integer.
								Method valueMethod = annType.getDeclaredMethod("value");
								// 获取value事件的值.
								Object arr = valueMethod.invoke(ann);
								// 获取数组，循环数组，就是id.因为View的监听方法，都在事件中.
								int len = Array.getLength(arr);
								for (int i = 0; i < len; i++) {
									// 遍历view id.
									Object vId = Array.get(arr, i);
									// 进行注册
									ListenerManager.addListener(pHandler, pFinder, vId, ann, event, method);
								}
							} catch (NoSuchMethodException e) {
								e.printStackTrace();
							} catch (InvocationTargetException e) {
								e.printStackTrace();
							} catch (IllegalAccessException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}

		long cost = System.currentTimeMillis() - start;
		L.i("Inject cost time:" + cost + "ms");
	} // end doInject
}
