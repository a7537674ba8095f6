// The plugin modules cordova.js loads for the H5 pages, at the names the container serves next to it (ebeiapp://).
cordova.define('cordova/plugin_list', function(require, exports, module) {
  module.exports = [
    {
      "id": "cordova-sqlite-storage.SQLitePlugin",
      "file": "sqliteplugin.js",
      "pluginId": "cordova-sqlite-storage"
    },
    {
      "id": "cordova-plugin-common.EbeiPlugins",
      "file": "ebeiplugins.js",
      "pluginId": "cordova-plugin-common"
    }
  ];
  module.exports.metadata = {
    "cordova-sqlite-storage": "6.1.0",
    "cordova-plugin-common": "1.0.0"
  };
});
