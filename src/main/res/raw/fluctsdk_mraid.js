// Stand-in for the ad SDK's MRAID bridge script (the ad service is not rebuilt here).
// "%@" is replaced with the initial state by MraidScriptLoader.
(function () {
  var state = %@;
  var listeners = {};
  window.mraidbridge = {
    setState: function (s) { state.state = s; },
    fireEvent: function (name, arg) { (listeners[name] || []).forEach(function (f) { f(arg); }); },
    addEventListener: function (name, f) { (listeners[name] = listeners[name] || []).push(f); }
  };
  window.mraid = {
    getState: function () { return state.state || 'loading'; },
    addEventListener: window.mraidbridge.addEventListener
  };
})();
