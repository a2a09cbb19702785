/*
 * Dispatches listener-interface calls from a proxy to methods of one stored object, chosen by the
 * callback method name.
 */
package com.branetix.android.comm.view;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * InvocationHandler接口实现.
 * 
 */
class MyHandler implements InvocationHandler {

	/**
	 * 自己的handler对象.
	 */
	private Object pObj = null;

	/**
	 * 存储方法名映射.
	 */
	private Map<String, Method> map = new HashMap<String, Method>(1);

	/**
	 * 构造函数.
	 * 
	 * @param pObj Object
	 */
	public MyHandler(Object pObj) {
		this.pObj = pObj;
	}

	/**
	 * 注册方法.
	 * 
	 * @param methodName 监听回调
	 * @param method 回调方法
	 */
	public void addMethod(String methodName, Method method) {
		map.put(methodName, method);
	}

	/**
	 * 获取注册的对象.
	 */
	public Object getHandler() {
		return pObj;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// Lookup uses the name only, so overloaded callbacks share one entry, and addMethod with
		// the same name replaces the earlier method.
		Method pMethod = map.get(method.getName());
		if (pMethod != null) {
			// Listener arguments are passed through unchanged, so the registered method must
			// accept the same parameter list.
			return pMethod.invoke(pObj, args);
		}
		return null;
	}
}
