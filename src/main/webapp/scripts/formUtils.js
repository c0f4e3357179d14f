/*
 * Helpers of the form pages: fields enabled or shown by a check box, and fields checked as they
 * are typed (ctrl.valid, and a pink background when not valid).
 */

/* enables or disables every field inside the element id */
function enableDiv(id, bEnable)
{
    var div = document.getElementById(id);
    if (div == null)
        return;
    var tags = ['input', 'select', 'textarea', 'button'];
    for (var t = 0; t < tags.length; t++) {
        var ctrls = div.getElementsByTagName(tags[t]);
        for (var i = 0; i < ctrls.length; i++)
            ctrls[i].disabled = !bEnable;
    }
}

/* the element divId is shown only while the check box chkId is ticked */
function initCheckDisplayDiv(chkId, divId)
{
    var chk = document.getElementById(chkId), div = document.getElementById(divId);
    if (chk == null || div == null)
        return;
    var update = function () { div.style.display = chk.checked ? '' : 'none'; };
    chk.onclick = update;
    update();
}

/* the fields of divId are enabled, and so posted, only while the check box chkId is ticked */
function initCheckEnableDiv(chkId, divId)
{
    var chk = document.getElementById(chkId);
    if (chk == null || document.getElementById(divId) == null)
        return;
    var update = function () { enableDiv(divId, chk.checked); };
    chk.onclick = update;
    update();
}

function setValid(ctrl, bValid)
{
    if (ctrl == null)
        return;
    ctrl.valid = bValid;
    ctrl.style.backgroundColor = bValid ? '' : 'pink';
}

/* checks ctrl as it is typed with check(ctrl) */
function setCheck(ctrl, check)
{
    if (ctrl == null)
        return;
    ctrl.onkeyup = function () { setValid(this, check(this)); };
    setValid(ctrl, check(ctrl));
}

/* a field that must not stay empty */
function setNotEmpty(ctrl)
{
    setCheck(ctrl, function (c) { return c.value.replace(/^\s+|\s+$/g, '').length > 0; });
}

/* a field of at least n characters */
function setMinLength(ctrl, n)
{
    setCheck(ctrl, function (c) { return c.value.length >= n; });
}

/* an integer from min to max, or empty when bEmpty */
function setMinMaxInt(ctrl, min, max, bEmpty)
{
    setCheck(ctrl, function (c) { return validateInt(c, min, max, bEmpty); });
}
