// The phone page: types into the TV's open field through sealed /input requests and, when the TV
// allows it, works as its remote.
"use strict";

(function () {
  var $ = function (id) { return document.getElementById(id); };
  var text = $("text");
  var spanish = /^es/i.test(navigator.language || "");
  var labels = {};
  var cipher = null;
  var meta = null;
  // The value the TV last had for the shown field, as far as this page knows.
  var sent = "";
  var seq = 0;
  var queue = Promise.resolve();
  var busy = 0;
  var ended = false;
  var typing = null;

  function message(value) { $("message").textContent = value || ""; }

  function end() {
    ended = true;
    message(labels.error || (spanish ? "Sesión terminada. Abre el QR de nuevo." : "Session ended. Open a new QR."));
    ["editor", "remote"].forEach(function (id) { $(id).hidden = true; });
  }

  // Requests go one at a time, in order, each with a sequence number above the last, so the TV
  // applies them as sent (it acknowledges without applying any number at or below its last).
  function send(request) {
    if (ended) return Promise.resolve(null);
    if (request.action !== "state") request.seq = seq = Math.max(seq + 1, Date.now());
    busy += 1;
    var result = queue.then(function () {
      return fetch("/input", { method: "POST", body: cipher.seal(JSON.stringify(request)), cache: "no-store" });
    }).then(function (reply) {
      if (!reply.ok) throw new Error(reply.status);
      return reply.text();
    }).then(function (body) {
      var answer = JSON.parse(cipher.open(body));
      // Replies carrying a title are the TV's current state.
      if ("title" in answer) show(answer);
      return answer;
    }).catch(function () { end(); return null; }).finally(function () { busy -= 1; });
    queue = result;
    return result;
  }

  function aimed(request) {
    request.field = meta.field;
    request.epoch = meta.epoch;
    // A secret field never sends its value back; an untouched one keeps the TV's stored text.
    if (meta.secret && meta.hasValue && text.value === "") request.keep = true;
    else request.value = text.value;
    return request;
  }

  function show(next) {
    var moved = !meta || meta.field !== next.field || meta.epoch !== next.epoch;
    meta = next;
    labels = next.labels || {};
    document.documentElement.lang = labels.lang || (next.english ? "en" : "es");
    $("status").textContent = labels.connected || "";
    $("title").textContent = next.count > 1 ? next.title + " (" + (next.field + 1) + "/" + next.count + ")" : next.title;
    $("help").textContent = labels.help || "";
    $("footer").textContent = labels.footer || "";
    $("previous").textContent = labels.previous || "";
    $("next").textContent = labels.next || "";
    $("confirm").textContent = labels.done || "";
    $("show-remote").textContent = labels.showRemote || "";
    $("show-editor").textContent = labels.typePhone || "";
    $("remote-title").textContent = labels.remoteTitle || "";
    document.querySelector(".pad .back").textContent = labels.back || "";
    ["up", "down", "left", "right"].forEach(function (name) {
      document.querySelector(".pad ." + name).setAttribute("aria-label", labels[name] || name);
    });
    text.type = next.secret ? "password" : "text";
    text.inputMode = next.numeric ? "numeric" : "text";
    text.maxLength = next.limit;
    text.placeholder = next.secret && next.hasValue ? labels.replace || "" : "";
    // The TV's text replaces the field's unless this page has typing not yet sent.
    if (moved || (text.value === sent && next.value !== sent && !next.secret)) text.value = next.value;
    sent = next.secret ? text.value : next.value;
    $("previous").hidden = $("next").hidden = next.count < 2;
    $("previous").disabled = !next.previous || next.finished;
    $("next").disabled = !next.next || next.finished;
    $("confirm").disabled = text.disabled = next.finished;
    if (next.finished) message(labels.sent);
    $("show-remote").hidden = !next.remote;
    if ($("pairing").hidden === false || ($("editor").hidden && $("remote").hidden)) {
      $("pairing").hidden = true;
      $("editor").hidden = false;
    }
    if (!next.remote && !$("remote").hidden) {
      $("remote").hidden = true;
      $("editor").hidden = false;
    }
  }

  function change() {
    typing = null;
    if (meta.finished || text.value === sent) return;
    var request = aimed({ action: "change" });
    if (!request.keep) sent = request.value;
    send(request);
  }

  function move(action) {
    if (typing) clearTimeout(typing);
    typing = null;
    var request = aimed({ action: action });
    if (!request.keep) sent = request.value;
    return send(request);
  }

  text.addEventListener("input", function () {
    // Numeric fields take only ASCII digits.
    if (meta.numeric && !/^[0-9]*$/.test(text.value)) text.value = text.value.replace(/[^0-9]/g, "");
    if (typing) clearTimeout(typing);
    typing = setTimeout(change, 300);
  });
  text.addEventListener("keydown", function (event) {
    if (event.key === "Enter") { event.preventDefault(); $(meta.next ? "next" : "confirm").click(); }
  });
  $("previous").addEventListener("click", function () { move("previous"); });
  $("next").addEventListener("click", function () { move("next"); });
  $("confirm").addEventListener("click", function () {
    move("confirm").then(function (answer) {
      if (answer && answer.ok) send({ action: "state" });
    });
  });
  $("show-remote").addEventListener("click", function () { $("editor").hidden = true; $("remote").hidden = false; });
  $("show-editor").addEventListener("click", function () { $("remote").hidden = true; $("editor").hidden = false; });

  // Remote keys: a press sends "down" and a release "up"; arrows held send "repeat"; a button
  // pressed from a keyboard sends "tap".
  Array.prototype.forEach.call(document.querySelectorAll(".pad button"), function (button) {
    var key = button.getAttribute("data-key");
    var held = null;
    var release = function () {
      if (!held) return;
      clearTimeout(held.timer);
      clearInterval(held.timer);
      held = null;
      send({ action: "remote", key: key, phase: "up" });
    };
    button.addEventListener("pointerdown", function (event) {
      event.preventDefault();
      if (held) return;
      held = {};
      send({ action: "remote", key: key, phase: "down" });
      if (key === "OK" || key === "BACK") return;
      held.timer = setTimeout(function () {
        if (held) held.timer = setInterval(function () {
          if (busy === 0) send({ action: "remote", key: key, phase: "repeat" });
        }, 120);
      }, 450);
    });
    ["pointerup", "pointercancel", "pointerleave"].forEach(function (name) { button.addEventListener(name, release); });
    button.addEventListener("click", function (event) {
      if (event.detail === 0) send({ action: "remote", key: key, phase: "tap" });
    });
    button.addEventListener("contextmenu", function (event) { event.preventDefault(); });
  });

  function start(key) {
    cipher = mobileCipher(key);
    send({ action: "state" }).then(function (answer) {
      if (!answer) return;
      // Keeps the field in step with typing done on the TV.
      var timer = setInterval(function () {
        if (ended) clearInterval(timer);
        else if (busy === 0 && !typing) send({ action: "state" });
      }, 1500);
    });
  }

  function pair() {
    $("pairing").hidden = false;
    $("pair-retry").hidden = true;
    $("pair-title").textContent = spanish ? "Vincular con tu TV" : "Link to your TV";
    $("pair-code").textContent = "";
    $("pair-text").textContent = spanish ? "Conectando con la TV…" : "Connecting to the TV…";
    pairWithTv(function (code) {
      $("pair-code").textContent = code;
      $("pair-text").textContent = spanish
        ? "Comprueba que la TV muestra este código y permite la conexión allí."
        : "Check that the TV shows this code and allow the connection there.";
    }).then(function (key) {
      // Kept in the address like a scanned QR's key, so reloading the page needs no new pairing.
      history.replaceState(null, "", "#" + CryptoJS.enc.Base64url.stringify(key));
      start(key);
    }, function () {
      $("pair-code").textContent = "";
      $("pair-text").textContent = spanish
        ? "La TV no permitió la conexión o el código caducó."
        : "The TV did not allow the connection or the code expired.";
      $("pair-retry").textContent = spanish ? "Reintentar" : "Try again";
      $("pair-retry").hidden = false;
    });
  }
  $("pair-retry").addEventListener("click", pair);

  var fragment = location.hash.slice(1);
  var key = /^[A-Za-z0-9_-]{43}$/.test(fragment) ? CryptoJS.enc.Base64url.parse(fragment) : null;
  if (key) start(key); else pair();
})();
