/*
 * Holds JavaScript snippets to run in a web page. Each is an immediately invoked function that
 * returns a state string: state_ok on success, state_not_supported when the page's inputs or
 * buttons do not match the expected layout, and state_error when the DOM call throws. The
 * click-check script only tests whether any element has the class y-box.
 */
package com.ixritec.common.util

object PUBGJSScripts {
    const val jsClickCheckScript =
                """(function() {
        if(document.getElementsByClassName('y-box').length != 0) {
            return 'state_ok'
        }

        return 'state_error';
    })();"""

    const val jsPlayerIdFocusScript =
            """(function() {

        var inputs = document.getElementsByTagName('input');
        if (inputs.length < 3 || inputs[0].type != 'text' ||
            inputs[1].type != 'text') {
                return 'state_not_supported';
        }

        try {
            inputs[0].focus();
        } catch (error) {
            return 'state_error';
        }

        return 'state_ok';


    })();"""

    /**
     * Requires at least four btn elements whose third and fourth read exactly OK, then clicks the
     * third (index 2).
     */
    const val jsClickScript =
             """(function() {
        var btns = document.getElementsByClassName('btn');
        if (btns.length < 4 || btns[2].textContent != 'OK' ||
            btns[3].textContent != 'OK') {
            return 'state_not_supported';
        }

        try {
            btns[2].click();
        } catch (error) {
            return 'state_error';
        }

        return 'state_ok';


    })();"""

    /**
     * Returns no state. The name jsCallback is resolved when the listener is added, so it must
     * already exist in the page when this script runs.
     */
    const val jsWaitDomRebuildScript =
            """(function() {
        window.addEventListener('load', jsCallback, false);
     })();"""

    fun getJsCodeScript(code: String): String {
        // escape the code so it stays inside the single-quoted JS string literal
        val escapedCode = code.replace("\\", "\\\\").replace("'", "\\'")
            .replace("\n", "\\n").replace("\r", "\\r")
        return """(function() {

    var elements = document.getElementsByTagName('input')
    var btns = document.getElementsByClassName('btn');
    if (elements.length < 2 || elements[0].type != 'text' ||        btns.length < 3 || btns[2].textContent != 'OK') {
        return 'state_not_supported';
    }

    try {
        elements[0].value = '${escapedCode}';
        btns[2].click();
    } catch (error) {
        return 'state_error';
    }

    return 'state_ok';


})();"""
    }
}
