/*
 * Loads config.properties from the classpath root once, as UTF-8, when the class initializes, and
 * serves values by key; a missing file leaves every lookup null, while a read error fails class
 * initialization.
 */
package com.daldalia.commons;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class Config {
	private static final Properties props = new Properties();
	
	static {
		try (InputStream in = Config.class.getResourceAsStream("/config.properties")) {
			if(in != null){
				props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}
	
	/**
	 * 获取config.properties中的配置值
	 * @param key
	 * @return 无此配置时为null
	 */
	public static String getString(String key){
		return props.getProperty(key);
	}
}
