package com.mia.plugin;

public class MiaTransformationParameter {

	public static final String IN_MODEL = "IN";
	public static final String OUT_MODEL = "OUT";
	public static final String INOUT_MODEL = "INOUT";
	
	/**
	 * Meta-model of the model, deprecated.
	 */
	private String metaModel;
	/**
	 * Factory used to create or read the model
	 */
	private String format;
	
	/**
	 * URI of the model.
	 */
	private String model;
	
	/**
	 * Model direction : 'IN', 'OUT', 'INOUT'
	 */
	private String direction;
	
	public MiaTransformationParameter() {
		super();
	}
	
	@Deprecated
	public String getMetaModel() {
		return metaModel;
	}
	
	/**
	 * Returns the format field. When it is null or empty, no format argument is passed for this
	 * model.
	 */
	public String getModelFactory() {
		return format;
	}
	
	public String getModelURI() {
		return model;
	}
	
	/**
	 * Only "IN" counts as a model to load. "OUT" and "INOUT" are both passed to the launcher as
	 * write parameters.
	 */
	public boolean isLoadModel() {
		return IN_MODEL.equals(direction);
	}
	
	public String getDirection() {
		return direction;
	}
}
