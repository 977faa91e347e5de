// Stand-in for the app's server (test code): fills a public template page (m1.html, m2.html) of
// the account ?u=<user> from Admin.php template_page, decoding the answer as NEncrypt.decode does.
var R = "QMWCGOPEXA", A = "DCAGMHBYVKSRFU";

function decode(text) {
    return text.split("U").filter(Boolean).map(function (token) {
        var d = token.indexOf("D"), n = 0;
        for (var i = 0; i < d; i++) n = n * 10 + 9 - R.indexOf(token[i]);
        return String.fromCodePoint(Math.floor(n / (13 - A.indexOf(token[d + 1]))));
    }).join("");
}

var user = new URLSearchParams(location.search).get("u") || "";
fetch("Admin.php?command=template_page&u=" + encodeURIComponent(user)).then(function (r) {
    return r.text();
}).then(function (text) {
    var answer = JSON.parse(decode(text));
    if (answer.code != 1) return document.body.textContent = answer.msg;
    var page = answer.data, base = location.href.split("main/backend/web/")[0];
    document.title = page.title;
    document.querySelectorAll("[data-key]").forEach(function (e) {
        var value = page[e.dataset.key];
        if (e.tagName == "IMG") e.style.display = value == base ? "none" : "", e.src = value;
        else if (e.tagName == "A") e.href = value;
        else e.textContent = value;
    });
});
