package com.cydevia.qcentre.factbase.serialization;

/**
 * This interface has to be implemented and registered using 
 * {@link FactBaseSerializationTool#registerSerializator(ISerializationTools)} in order to provide serialization and deserialization
 * support for non standard values in {@link FactBaseSerializationTool}.
 * 
 *
 */
public interface ISerializationTools {
	/**
	 * Decides whether this serializer handles the given value.
	 * The first registered serializer that matches is used.
	 * @param value the value to be serialized
	 * @return true when this serializer handles the value
	 */
	public boolean matchValue(Object value);
	/**
	 * Serialization stores the output of getTypeId() as the "type" attribute of the value node, e.g.<br><code> &lt;value type="&lt;this id&gt;"&gt;&lt;value serialized by {@link ISerializationTools#serialize(Object)}&gt;&lt;/value&gt;</code>
	 * On loading, a serializer is looked up by this id when the type is not a loadable class name.
	 * @return a TYPE_ID string
	 */ 
	public Object getTypeId();
	/**
	 * Performs deserialization 
	 * @param serializedValue internally serialized object using {@link ISerializationTools#serialize(Object)}
	 * @return an object that has been deserialized
	 */
	public Object deserialize(String serializedValue);
	/**
	 * Returns the serialized representation of an object for storage in XML.
	 * 
	 * @param value the value to serialize
	 * @return String that represents serialized value
	 */
	public String serialize(Object value);

}
