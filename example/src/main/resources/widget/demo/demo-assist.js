var demoAssist = {
    show: function () {
        document.body.appendChild(document.createTextNode(this.appointedNode + " " + JSON.stringify(params)));
    }
};
demoAssist.show();
