// Ad blocking inside the page: requests the page makes itself (fetch, XMLHttpRequest) to a
// blocked host or URL part get an empty answer. Adblock puts the rules JSON in place of the
// config placeholder below.
(function () {
  var config = /*__XT_CONFIG__*/null;
  if (!config || window.__xtAdblock) return;
  window.__xtAdblock = true;
  var hosts = config.blockHostSuffixes || [];
  var parts = config.blockUrlContains || [];

  function blocked(url) {
    var u;
    try { u = new URL(url, location.href); } catch (e) { return false; }
    var host = u.hostname.toLowerCase();
    var full = u.href.toLowerCase();
    return hosts.some(function (h) { return host === h || host.endsWith('.' + h); }) ||
      parts.some(function (p) { return full.indexOf(p) >= 0; });
  }

  var fetch0 = window.fetch;
  if (fetch0) {
    window.fetch = function (input, init) {
      var url = typeof input === 'string' ? input : input && input.url;
      if (url && blocked(url)) return Promise.resolve(new Response(null, { status: 204 }));
      return fetch0.apply(this, arguments);
    };
  }

  var open0 = XMLHttpRequest.prototype.open;
  var send0 = XMLHttpRequest.prototype.send;
  XMLHttpRequest.prototype.open = function (method, url) {
    this.__xtBlocked = blocked(String(url));
    return open0.apply(this, arguments);
  };
  XMLHttpRequest.prototype.send = function () {
    if (this.__xtBlocked) return this.abort();
    return send0.apply(this, arguments);
  };
})();
