// Loaded once per engine. Scripts reach the application through the object that
// __createApp returns, and see each event through __createEvent.

// Return the "app" object, which calls the given JSCoreMethods.
function __createApp(core) {
    return {
        __core: core,
        viewerType: core.appViewerType(),
        viewerVariation: core.appViewerVariation(),
        viewerVersion: core.appViewerVersion(),
        alert: function(cMsg, nIcon, nType, cTitle, oDoc, oCheckbox) {
            return core.appAlert(String(cMsg), nIcon || 0, nType || 0, cTitle == null ? "" : String(cTitle),
                                 oDoc == null ? null : oDoc, oCheckbox == null ? null : oCheckbox);
        },
        beep: function() {
            core.appBeep();
        },
        response: function(cQuestion, cTitle, cDefault, bPassword, cLabel) {
            return core.appResponse(String(cQuestion), cTitle == null ? "" : String(cTitle),
                                    cDefault == null ? "" : String(cDefault), !!bPassword,
                                    cLabel == null ? "" : String(cLabel));
        }
    };
}

// Return the "event" object for a JSEvent: the JSEvent itself, whose properties
// (value, change, rc, willCommit, selStart, selEnd...) read and set it.
function __createEvent(event, app) {
    return event;
}
