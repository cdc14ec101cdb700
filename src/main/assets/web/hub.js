// The bundled pages' side of the hubBridge protocol (com.evraren.internal.Bridge):
// hubBridge.request(json, cb) calls a hub path and answers hubApi.onResponse(cb, json);
// hubBridge.invoke(json, cb) runs a function and answers at once or through hubApi.onInvokeResult;
// events come as hubApi.onEvent({name, argument}).
var hub = {
  callbacks: {},
  next: 0,
  request: function (path, method, argument, done) {
    var cb = "r" + (hub.next++);
    hub.callbacks[cb] = done;
    hubBridge.request(JSON.stringify({object: path, method: method, argument: argument || {},
      header: {"x-profile": "v1n"}}), cb);
  },
  invoke: function (fn, argument, done) {
    var cb = "i" + (hub.next++);
    if (done) hub.callbacks[cb] = done;
    var answer = hubBridge.invoke(JSON.stringify({"function": fn, argument: argument || {}}), cb);
    return answer ? JSON.parse(answer) : null;
  },
  // ends the page with a result for the caller
  finish: function (error, result) {
    hub.invoke("webApiReturn", {error: error, result: result});
  },
  show: function (html) {
    document.getElementById("page").innerHTML = html;
  },
  text: function (s) {
    return String(s == null ? "" : s).replace(/[&<>"]/g, function (c) {
      return {"&": "&amp;", "<": "&lt;", ">": "&gt;", "\"": "&quot;"}[c];
    });
  }
};

var hubApi = {
  onResponse: function (cb, json) {
    var done = hub.callbacks[cb];
    delete hub.callbacks[cb];
    if (done) done(json);
  },
  onInvokeResult: function (cb, json) {
    hubApi.onResponse(cb, json);
  },
  onEvent: function (event) {
    if (event.name === "onBackPressed") hub.invoke("close");
  }
};

function start(pages) {
  var boot = hub.invoke("boot").result;
  var page = pages[boot.page] || pages.unknown;
  page(boot.param || {}, boot);
}
