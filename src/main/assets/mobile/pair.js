// Sealing as the TV's MobileCipher does it, and the pairing that hands this page the TV's key
// when the address was typed in (a scanned QR carries the key after "#" already).
"use strict";

// Two 32-byte subkeys from one key: HMAC-SHA256 of "enc" and of "mac". A sealed text is base64 of
// iv(16) + AES-256-CBC/PKCS7 ciphertext + HMAC-SHA256 over iv and ciphertext (32).
function mobileCipher(key) {
  var encryption = CryptoJS.HmacSHA256("enc", key);
  var authentication = CryptoJS.HmacSHA256("mac", key);
  var part = function (words, from, to) {
    return CryptoJS.lib.WordArray.create(words.words.slice(from / 4, to / 4), to - from);
  };
  return {
    seal: function (text) {
      var iv = CryptoJS.lib.WordArray.random(16);
      var encrypted = CryptoJS.AES.encrypt(CryptoJS.enc.Utf8.parse(text), encryption,
        { iv: iv, mode: CryptoJS.mode.CBC, padding: CryptoJS.pad.Pkcs7 }).ciphertext;
      var body = iv.clone().concat(encrypted);
      return CryptoJS.enc.Base64.stringify(body.clone().concat(CryptoJS.HmacSHA256(body, authentication)));
    },
    open: function (sealed) {
      var bytes = CryptoJS.enc.Base64.parse(sealed);
      var size = bytes.sigBytes;
      if (size < 64 || size % 4 !== 0) throw new Error("sealed");
      var body = part(bytes, 0, size - 32);
      if (CryptoJS.HmacSHA256(body, authentication).toString() !== part(bytes, size - 32, size).toString()) throw new Error("sealed");
      var text = CryptoJS.AES.decrypt({ ciphertext: part(bytes, 16, size - 32) }, encryption,
        { iv: part(bytes, 0, 16), mode: CryptoJS.mode.CBC, padding: CryptoJS.pad.Pkcs7 });
      return text.toString(CryptoJS.enc.Utf8);
    }
  };
}

// LocalPairing's group: the 2048-bit MODP prime with generator 2.
var PAIR_PRIME = BigInt("0x" +
  "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74" +
  "020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F1437" +
  "4FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED" +
  "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF05" +
  "98DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB" +
  "9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3B" +
  "E39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF695581718" +
  "3995497CEA956AE515D2261898FA051015728E5A8AACAA68FFFFFFFFFFFFFFFF");

function modPow(base, exponent, modulus) {
  var result = BigInt(1);
  base %= modulus;
  while (exponent > BigInt(0)) {
    if (exponent & BigInt(1)) result = result * base % modulus;
    base = base * base % modulus;
    exponent >>= BigInt(1);
  }
  return result;
}

function postJson(path, message) {
  return fetch(path, { method: "POST", body: JSON.stringify(message), cache: "no-store" }).then(function (reply) {
    if (!reply.ok) throw new Error(reply.status);
    return reply.json();
  });
}

// Asks the TV for a ticket, shows the code the TV shows (showCode), waits while the user allows it
// there and resolves with the TV's key; rejects when denied, expired or unreachable.
function pairWithTv(showCode) {
  var secret = BigInt("0x" + CryptoJS.lib.WordArray.random(40).toString());
  if (secret < BigInt(2)) secret = BigInt(2);
  var own = modPow(BigInt(2), secret, PAIR_PRIME);
  return postJson("/pair", { publicKey: own.toString(16) }).then(function (offer) {
    var shared = modPow(BigInt("0x" + offer.publicKey), secret, PAIR_PRIME);
    // The shared key is SHA-256 of the shared value as 512 lower-case hex digits; the code is its
    // first four bytes, big-endian, modulo a million, as six digits.
    var key = CryptoJS.SHA256(shared.toString(16).padStart(512, "0"));
    showCode(String((key.words[0] >>> 0) % 1000000).padStart(6, "0"));
    var cipher = mobileCipher(key);
    var poll = function () {
      return new Promise(function (wait) { setTimeout(wait, 1000); }).then(function () {
        return postJson("/pair-status", { ticket: offer.ticket });
      }).then(function (status) {
        if (status.state === "pending") return poll();
        if (status.state !== "approved") throw new Error(status.state);
        return CryptoJS.enc.Base64url.parse(cipher.open(status.payload));
      });
    };
    return poll();
  });
}
