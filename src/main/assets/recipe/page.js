// Shared by the recipe pages: the query string as q ("key^=value" pairs lose the "^") and the
// app's strings by name.
var q = {};
location.search.substring(1).split("&").forEach(function (pair) {
  var i = pair.indexOf("=");
  if (i < 0) return;
  var v = pair.substring(i + 1);
  try { v = decodeURIComponent(v); } catch (e) { }
  q[pair.substring(0, i).replace(/\^$/, "")] = v;
});
function text(key) { return htmlEventHandler.getInternationalizationString(key); }
