package com.mia.plugin;

import java.util.HashMap;
import java.util.Map;

/**
 * The empty defaults let the mojo iterate parameters and userOptions without null checks. Project
 * and scenario stay null when omitted.
 */
public class TransformationConfig {

	/**
	 *  Name of the eclipse plugin containing the scenarios
	 */
	String project;
	
	/**
	 * ID of the scenario into the project
	 */
	String scenario;
	
	/**
	 * Mia-Transformation scenario parameters (model location)
	 */
	MiaTransformationParameter[] parameters = new MiaTransformationParameter[0];
	
	/**
	 * User options passed to the application as "-key value" arguments
	 */
	Map<String,String> userOptions = new HashMap<>(0);
	
	/**
	 * VM arguments such as -Xmx1024m
	 */
	String vmargs = "";
	
	public TransformationConfig () {
		super();
	}
}
