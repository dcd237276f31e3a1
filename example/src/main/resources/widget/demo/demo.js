function demoGreet(button) {
    var name = button.parentNode.querySelector(".name").value;
    var url = servicePath + "refreshPart?widgetName=demo&methodName=greet&selector=.message&params="
        + encodeURIComponent(JSON.stringify([name]));
    fetch(url).then(function (r) { return r.text(); }).then(function (html) {
        button.parentNode.querySelector(".message").outerHTML = html;
    });
}
