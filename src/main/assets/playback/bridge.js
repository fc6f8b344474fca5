// Playback bridge: posts the page's play state on the XtNative channel and runs the app's
// commands (window.__xtCmd) and picture-in-picture switch (window.__xtSetPip) on the video.
(function () {
  if (window.__xtBridge) return;
  window.__xtBridge = true;
  var last = '';

  function video() { return document.querySelector('video'); }

  function report() {
    if (!window.XtNative) return;
    var v = video();
    var author = document.querySelector('.slim-owner-channel-name');
    var state = JSON.stringify({
      hasVideo: !!(v && v.currentSrc),
      playing: !!(v && !v.paused && !v.ended),
      title: document.title.replace(/ - YouTube$/, ''),
      author: author ? author.textContent.trim() : ''
    });
    if (state === last) return;
    last = state;
    XtNative.postMessage(state);
  }

  ['play', 'playing', 'pause', 'ended', 'emptied', 'loadedmetadata'].forEach(function (e) {
    document.addEventListener(e, report, true);
  });

  window.__xtCmd = function (action) {
    var v = video();
    if (!v) return;
    if (action === 'play' || (action === 'toggle' && v.paused)) v.play();
    else v.pause();
  };

  window.__xtSetPip = function (on) {
    var id = 'xt-pip';
    var st = document.getElementById(id);
    if (!on) { if (st) st.remove(); return; }
    if (st) return;
    st = document.createElement('style');
    st.id = id;
    st.textContent = 'body * { visibility: hidden !important; }' +
      ' video { visibility: visible !important; position: fixed !important; inset: 0 !important;' +
      ' width: 100vw !important; height: 100vh !important; z-index: 2147483647 !important;' +
      ' background: #000 !important; object-fit: contain !important; }';
    (document.head || document.documentElement).appendChild(st);
  };
})();
