// Mini player: on a watch page, a button asks the app (XtPlayer channel) to shrink the video into
// its floating window.
(function () {
  if (window.__xtPlayer) return;
  window.__xtPlayer = true;

  function videoId() {
    return location.pathname === '/watch' ? new URLSearchParams(location.search).get('v') : null;
  }

  function minimize() {
    var v = document.querySelector('video');
    var id = videoId();
    if (!id || !window.XtPlayer) return;
    XtPlayer.postMessage(JSON.stringify({
      action: 'minimize',
      v: id,
      t: v ? Math.floor(v.currentTime) : 0,
      muted: v ? v.muted : true
    }));
  }

  function sync() {
    if (!document.body) return;
    var b = document.getElementById('xt-minimize');
    if (!b) {
      b = document.createElement('button');
      b.id = 'xt-minimize';
      b.textContent = '\u2198';
      b.setAttribute('aria-label', 'Minimize');
      b.style.cssText = 'position:fixed;top:56px;left:8px;z-index:2147483647;width:40px;height:40px;' +
        'border:0;border-radius:20px;background:#212121;color:#fff;font-size:20px;';
      b.addEventListener('click', minimize);
      document.body.appendChild(b);
    }
    b.style.display = videoId() ? 'block' : 'none';
  }

  setInterval(sync, 1000);
})();
