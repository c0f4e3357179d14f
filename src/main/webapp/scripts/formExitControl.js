/*
 * Warns before the page is left with a modified form: a field that differs from what the page
 * brought, the hidden field #modified set to "true", or the page's own isModified(). Quiet when
 * a form is submitted.
 */
(function () {
    var submitting = false;

    function isFormModified()
    {
        var modified = document.getElementById('modified');
        if (modified != null && modified.value == 'true')
            return true;
        if (typeof isModified == 'function' && isModified())
            return true;
        for (var f = 0; f < document.forms.length; f++) {
            var elements = document.forms[f].elements;
            for (var i = 0; i < elements.length; i++) {
                var e = elements[i];
                if (e.type == 'checkbox' || e.type == 'radio') {
                    if (e.checked != e.defaultChecked)
                        return true;
                }
                else if (e.tagName == 'SELECT') {
                    var selected = 0;
                    for (var o = 0; o < e.options.length; o++)
                        if (e.options[o].defaultSelected)
                            selected = o;
                    if (e.options.length > 0 && e.selectedIndex != selected)
                        return true;
                }
                else if (e.type != 'hidden' && e.type != 'submit' && e.type != 'button' && e.value != e.defaultValue)
                    return true;
            }
        }
        return false;
    }

    document.addEventListener('submit', function () { submitting = true; }, true);
    var submit = HTMLFormElement.prototype.submit;
    HTMLFormElement.prototype.submit = function () {
        submitting = true;
        submit.call(this);
    };
    window.addEventListener('beforeunload', function (event) {
        if (!submitting && isFormModified()) {
            event.preventDefault();
            event.returnValue = '';
            return '';
        }
    });
})();
