/*
 * Calls of the remoting router from the pages. REMOTING_API comes from the API descriptor (/c/api).
 * Each call carries "sid", the upper case hex MD5 of action + method + tid, which the router checks.
 */
var Router = (function () {
    var tid = 0;

    // MD5 of a string's UTF-8 bytes, as hex (RFC 1321)
    function md5(text) {
        var bytes = unescape(encodeURIComponent(text)), n = bytes.length, i, j;
        var words = [], shifts = [7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21], k = [];
        for (i = 0; i < 64; i++) {
            k[i] = Math.floor(Math.abs(Math.sin(i + 1)) * 4294967296) | 0;
        }
        for (i = 0; i < n; i++) {
            words[i >> 2] |= bytes.charCodeAt(i) << ((i % 4) * 8);
        }
        words[n >> 2] |= 0x80 << ((n % 4) * 8);
        var total = (((n + 8) >> 6) + 1) * 16;
        for (i = (n >> 2) + 1; i < total; i++) {
            words[i] = words[i] | 0;
        }
        words[total - 2] = n * 8;
        var h = [0x67452301, 0xefcdab89 | 0, 0x98badcfe | 0, 0x10325476];
        for (j = 0; j < total; j += 16) {
            var a = h[0], b = h[1], c = h[2], d = h[3];
            for (i = 0; i < 64; i++) {
                var f, g;
                if (i < 16) { f = (b & c) | (~b & d); g = i; }
                else if (i < 32) { f = (d & b) | (~d & c); g = (5 * i + 1) % 16; }
                else if (i < 48) { f = b ^ c ^ d; g = (3 * i + 5) % 16; }
                else { f = c ^ (b | ~d); g = (7 * i) % 16; }
                var sum = (a + f + k[i] + words[j + g]) | 0, s = shifts[(i >> 4) * 4 + i % 4];
                a = d; d = c; c = b;
                b = (b + ((sum << s) | (sum >>> (32 - s)))) | 0;
            }
            h[0] = (h[0] + a) | 0; h[1] = (h[1] + b) | 0; h[2] = (h[2] + c) | 0; h[3] = (h[3] + d) | 0;
        }
        var hex = '';
        for (i = 0; i < 16; i++) {
            hex += ('0' + ((h[i >> 2] >>> ((i % 4) * 8)) & 0xff).toString(16)).slice(-2);
        }
        return hex;
    }

    // Resolves with the result; rejects with the router's message for a failed call.
    function call(action, method, data) {
        tid++;
        var request = {action: action, method: method, data: data || [], type: 'rpc', tid: tid,
                       sid: md5(action + method + tid).toUpperCase()};
        return fetch(REMOTING_API.url, {method: 'POST', credentials: 'same-origin',
                                        headers: {'Content-Type': 'application/json;charset=UTF-8'},
                                        body: JSON.stringify(request)})
            .then(function (response) { return response.json(); })
            .then(function (answer) {
                if (answer.type === 'exception') {
                    throw new Error(answer.message);
                }
                return answer.result;
            });
    }

    // A model value encoded as Base64 JSON, decoded; null when it is not one.
    function decode(value) {
        try {
            return JSON.parse(decodeURIComponent(escape(atob(value))));
        } catch (e) {
            return null;
        }
    }

    return {call: call, decode: decode};
})();
