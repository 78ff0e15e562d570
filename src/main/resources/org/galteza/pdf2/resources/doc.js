// Loaded into the context of each document, where "app" is the application object.

var __core = app.__core;

// The document's properties, such as pageNum or title, are read from and assigned to the bindings
// of this context, so an assignment reaches the viewer instead of staying in this global.
(function(global, bindings) {
    bindings.keySet().forEach(function(key) {
        Object.defineProperty(global, key, { get: function() { return bindings.get(key); }, set: function(v) { bindings.put(key, v); } });
    });
})(this, context.getBindings(javax.script.ScriptContext.ENGINE_SCOPE));

var console = {
    show: function() { __core.consoleShow(); },
    hide: function() { __core.consoleHide(); },
    clear: function() { __core.consoleClear(); },
    println: function(s) { __core.consolePrintln(String(s)); }
};

// Called by print(): the arguments are written to the console, separated by spaces.
function __print(args) {
    var a = [];
    for (var i = 0; i < args.length; i++) {
        a.push(String(args[i]));
    }
    __core.consolePrintln(a.join(" "));
}

// Called when the document context is dropped.
function __destroy() {
}

function AFNumber_Format(nDec, sepStyle, negStyle, currStyle, strCurrency, bCurrencyPrepend) {
    __core.AFNumber_Format(event, nDec, sepStyle, negStyle, currStyle, strCurrency, bCurrencyPrepend);
}

function AFPercent_Format(nDec, sepStyle) {
    __core.AFPercent_Format(event, nDec, sepStyle);
}

function AFSpecial_Format(psf) {
    __core.AFSpecial_Format(event, psf);
}

function AFSpecial_Keystroke(psf) {
    __core.AFSpecial_Keystroke(event, psf);
}

function AFDate_FormatEx(cFormat) {
    __core.AFDate_FormatEx(event, cFormat);
}

function AFDate_Format(pdf) {
    __core.AFDate_Format(event, pdf);
}

function AFDate_KeystrokeEx(cFormat) {
    __core.AFDate_KeystrokeEx(event, cFormat);
}

function AFMergeChange(e) {
    return __core.AFMergeChange(e);
}

function AFParseDateEx(cString, cOrder) {
    return __core.AFParseDateEx(String(cString), cOrder);
}
