package com.miritro.wavelauncher.model;

/**
 * Holds constants regarding WaveLauncher plugins implementation.
 */
public class PluginsConst {

	/**
	 * Plugin action WaveLauncher widget type.
	 * Sending an intent with this action will show an object in the app bar.
	 * You must also send the ID of the plugin in an intent extra.
	 * Example:
	 * Intent intent = new Intent(PLUGIN_WIDGET);
	 * intent.putExtra("id", pluginId);
	 * 
	 * @see Broadcast.ACTION_QUERY_RESPONSE
	 */
	public static final String PLUGIN_WIDGET = "com.miritro.wavelauncher.plugin.WIDGET";
	
	/**
	 * Featured plugins identifiers.
	 */
	public static final class FeaturedPlugins {
		/**
		 * Key and package used to identify this featured plugin.
		 */
		public static final String CONTAPPS_KEY = "pluginContapps";
		public static final String CONTAPPS_PACKAGE = "com.contapps.android";
	}
	
	/**
	 * System broadcast actions related to plugins.
	 */
	public static final class Broadcast {
		/**
		 * Action sent by WaveLauncher asking for any available plugins.
		 * Plugins should respond to this with ACTION_QUERY_RESPONSE and
		 * provide information about themselves, such as an identifier
		 * and the type: Single action item or folder. For parsing the
		 * response, see Response constants.
		 * 
		 * @see Broadcast.ACTION_QUERY_RESPONSE
		 */
		public static final String ACTION_QUERY = "com.miritro.wavelauncher.plugin.remote.QUERY";
		
		/**
		 * Response action to ACTION_QUERY. Respond with this to show any sort of
		 * WaveLauncher widget.
		 * 
		 * @see ACTION_QUERY
		 */
		public static final String ACTION_QUERY_RESPONSE = "com.miritro.wavelauncher.plugin.remote.QUERY_RESPONSE";
		
		/**
		 * Response action to ACTION_UPDATE_REQUEST.
		 * Respond with this together with the necessary data
		 * for getting the specific folder content
		 * that was previously requested.
		 * 
		 * @see ACTION_UPDATE_REQUEST
		 */
		public static final String ACTION_UPDATE_RESPONSE = "com.miritro.wavelauncher.plugin.remote.UPDATE_RESPONSE";
		
		/**
		 * Request action to a plugin, asking for an updated list of items.
		 * Intent extra 'id' is included with a non-empty string indicating
		 * the identifier that the plugin sent via ACTION_QUERY_RESPONSE. It
		 * will be included so that plugins that support more than one widget
		 * will know which one to respond to.
		 * 
		 * @see ACTION_UPDATE_RESPONSE
		 */
		public static final String ACTION_UPDATE_REQUEST = "com.miritro.wavelauncher.plugin.remote.UPDATE_REQUEST";
	}
	
	/**
	 * Constants for putting and getting values
	 * in intents to and from broadcasts.
	 */
	public static final class Response {
		
		/**
		 * Array of items to be displayed in the wave.
		 */
		public static final String ITEMS = "items";
		
		
		public static final class Item {
			
			/**
			 * The ID of the widget (not the ID of the item). The ID is also
			 * used to tell which widget to address when sending actions.
			 */
			public static final String ID = "id";
			
			/**
			 * The name of the item as shown when hovering
			 * over the item.
			 */
			public static final String NAME = "name";
			
			/**
			 * The icon of the item as a bitmap.
			 * This extra is optional.
			 */
			public static final String ICON = "icon";
			
			/** Boolean value for folders */
			public static final String IS_FOLDER = "isFolder";
			
			/** 'Action' String inside the folders:
			 *     -  Use value 'broadcast' for broadcasting 
			 *        this intent when clicking the item,
			 *        using the ID
			 *     -  Use 'activity' for starting
			 *        an activity with this intent when
			 *        clicking the item.
			 */
			public static final String ACTION = "action";
			
		}
	}
	
}
