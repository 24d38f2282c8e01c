// The page side of the app's bridge, shared by the pages through this global asset: pages call
// the app through window.android, and the app calls gm back with javascript: URLs.
var gm = {
  _ready: function () { gm.say('status', 'uuid ' + gm.uuid + (gm.isPreview ? ' (preview)' : '')); },
  _onModalClose: function () {},
  _onAppDidBecomeActive: function () { android.log('back in the foreground'); },
  say: function (id, text) { var e = document.getElementById(id); if (e) { e.textContent = text; } },
  show: function (s) { gm.say('content', decodeURIComponent(s).split('[[n]]').join('\n').split("[[']]").join('"')); },
  fail: function (s) { gm.say('content', 'error: ' + decodeURIComponent(s)); },
  count: function (screenId) {
    var visits = Number(android.getScreenValue(screenId, 'visits') || 0) + 1;
    android.setScreenValue(screenId, 'visits', String(visits));
    gm.say('content', visits + ' visits');
  }
};
window.onload = function () { android.init(); };
window.onerror = function (message) { android.onError(String(message)); };
