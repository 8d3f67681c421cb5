function () {
    var hidden = ["header", "nav", "footer", ".header-container", ".mw-header", "#mw-mf-page-left", ".minerva-footer", "#footer"];
    for (var i = 0; i < hidden.length; i++) {
        var found = document.querySelectorAll(hidden[i]);
        for (var j = 0; j < found.length; j++) {
            found[j].style.display = "none";
        }
    }
}
