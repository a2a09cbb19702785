/*
 * Binds annotated handler methods to view listeners through dynamic proxies. addListener finds a
 * view by id and reuses or creates one proxy per view and listener interface in the static map. It
 * records the callback name against the handler method in that proxy's MyHandler, then calls the
 * view's setter with the proxy.
 */
package com.branetix.android.comm.view;

import android.view.View;

import com.branetix.android.comm.view.annotation.event.Event;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * 注册监听器对象.
 */
class ListenerManager {
	/**
	 * 存储监听代理对象.
	 */
	private static DoubleKeyMap<View, Class<?>, Object> listenerMap = new DoubleKeyMap<View, Class<?>, Object>(); 
	
	public static void addListener(Object pHandler, ViewFinder pFinder, Object pAnnValue, Annotation pAnn, Event pEvent, Method method) {
		
		// The id value must be an Integer; when no view matches, nothing is registered.
		View view = pFinder.findViewById((Integer)pAnnValue);
		if(view != null) { // 找到了对象
			try {
				// 获取侦听器类型信息
				Class<?> type = pEvent.listenerClassType();
				String setMethodName = pEvent.setterMethodName();
				String invokeMethodName = pEvent.implMethodName();
				Object handler = listenerMap.get(view, type);
				MyHandler myHandler = null;
				if(handler == null) {
					myHandler = new MyHandler(pHandler);
					handler = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, myHandler);
					listenerMap.put(view, type, handler);
				} else {
					// 代理对象 -> Handler
					myHandler = (MyHandler)(Proxy.getInvocationHandler(handler));  
				}
				// 只给同一个对象注册方法
				if(pHandler.equals(myHandler.getHandler())) {
					// If another handler object already owns this view's proxy, the method is not
					// added, but the proxy is still set on the view.
					myHandler.addMethod(invokeMethodName, method);
				}
				
				// 设置监听器
				Method setListenerMethod = view.getClass().getMethod(setMethodName, new Class<?>[]{
					type
				});
				
				setListenerMethod.invoke(view, new Object[]{
					handler
				});
			} catch (NoSuchMethodException e) {
				// Reflection failures are printed and swallowed, so injection carries on with the
				// next id.
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		} else {
			return;
		}
	}
}
