// The app's EbeiPlugins plugin for H5 pages (after cordova.js): one function per action, the action's
// arguments first, then the success and error callbacks.
window.EbeiPlugins = {
    showToast: function (text, success, error) {
        cordova.exec(success, error, "EbeiPlugins", "showToast", [text]);
    },
    setNavigationBarHidden: function (hidden, success, error) {
        cordova.exec(success, error, "EbeiPlugins", "setNavigationBarHidden", [hidden]);
    },
    setNavigationRightButtons: function (buttons, success, error) {
        cordova.exec(success, error, "EbeiPlugins", "setNavigationRightButtons", [buttons]);
    },
    cleanNavigationRightButton: function (success, error) {
        cordova.exec(success, error, "EbeiPlugins", "cleanNavigationRightButton", []);
    },
    setNavigationItemTitle: function (title, success, error) {
        cordova.exec(success, error, "EbeiPlugins", "setNavigationItemTitle", [title]);
    },
    setBackButtonHidden: function (hidden, success, error) {
        cordova.exec(success, error, "EbeiPlugins", "setBackButtonHidden", [hidden]);
    },
    goBack: function (success, error) {
        cordova.exec(success, error, "EbeiPlugins", "goBack", []);
    },
    settingView: function (success, error) {
        cordova.exec(success, error, "EbeiPlugins", "settingView", []);
    },
    getLocalUserInfo: function (success, error) {
        cordova.exec(success, error, "EbeiPlugins", "getLocalUserInfo", []);
    },
    takePhoto: function (option, success, error) {
        cordova.exec(success, error, "EbeiPlugins", "takePhoto", [option]);
    },
    networkStatusFunc: function (success, error) {
        cordova.exec(success, error, "EbeiPlugins", "networkStatusFunc", []);
    },
    showTokenInvalidAlert: function (success, error) {
        cordova.exec(success, error, "EbeiPlugins", "showTokenInvalidAlert", []);
    },
    showParamInvalidAlert: function (resultDesc, success, error) {
        cordova.exec(success, error, "EbeiPlugins", "showParamInvalidAlert", [resultDesc]);
    },
    payByApp: function (payType, payResult, payChannel, success, error) {
        cordova.exec(success, error, "EbeiPlugins", "payByApp", [payType, payResult, payChannel]);
    },
    weatherView: function (url, success, error) {
        cordova.exec(success, error, "EbeiPlugins", "weatherView", [url]);
    },
    getFileBase64: function (path, success, error) {
        cordova.exec(success, error, "EbeiPlugins", "getFileBase64", [path]);
    },
    previewFile: function (path, success, error) {
        cordova.exec(success, error, "EbeiPlugins", "previewFile", [path]);
    },
    openDoorView: function (success, error) {
        cordova.exec(success, error, "EbeiPlugins", "openDoorView", []);
    },
    visitorPassView: function (success, error) {
        cordova.exec(success, error, "EbeiPlugins", "visitorPassView", []);
    },
    setCurrentProject: function (projectId, success, error) {
        cordova.exec(success, error, "EbeiPlugins", "setCurrentProject", [projectId]);
    },
    shareURLToWeixin: function (type, title, description, url, success, error) {
        cordova.exec(success, error, "EbeiPlugins", "shareURLToWeixin", [type, title, description, url]);
    },
    outUrlView: function (url, success, error) {
        cordova.exec(success, error, "EbeiPlugins", "outUrlView", [url]);
    },
    shareByApp: function (shareTarget, type, arg, success, error) {
        cordova.exec(success, error, "EbeiPlugins", "shareByApp", [shareTarget, type, arg]);
    },
    logout: function (success, error) {
        cordova.exec(success, error, "EbeiPlugins", "logout", []);
    },
    launchWechatMP: function (url, success, error) {
        cordova.exec(success, error, "EbeiPlugins", "launchWechatMP", [url]);
    },
    openCordovaPage: function (page, success, error) {
        cordova.exec(success, error, "EbeiPlugins", "openCordovaPage", [page]);
    },
    uploadLocalFile: function (file, success, error) {
        cordova.exec(success, error, "EbeiPlugins", "uploadLocalFile", [file]);
    }
};
