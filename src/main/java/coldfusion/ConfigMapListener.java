package coldfusion;

import coldfusion.server.ConfigMap;

/**
 * Callbacks a ConfigMap makes when its contents change; each overload covers a different kind of
 * change.
 */
public interface ConfigMapListener {
	/**
	 * When the map has elements deleted or new elements added
	 */
	void mapModified(ConfigMap configMap, Object key);

	/**
	 * When values of elements are changed
	 */
	void mapModified(ConfigMap configMap, Object key, Object value);

	/**
	 * Matchall notification. Such as the map is filled with changed values
	 */
	void mapModified();
}
