package com.ai.vita;

import java.util.Map;

/**
 * Implementations are looked up as beans named "vita." plus the component name.
 */
public interface IComponent {
	
	/**
	 * 组装组件数据
	 * @param params
	 * @return
	 * @throws Exception
	 */
	public Map achieveData(Object... params) throws Exception;

}
