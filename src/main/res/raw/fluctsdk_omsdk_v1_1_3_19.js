// Stand-in for the Open Measurement SDK's service script (not rebuilt here): it defines the
// global the native side checks for and records nothing.
window.omidBridge = window.omidBridge || {};
