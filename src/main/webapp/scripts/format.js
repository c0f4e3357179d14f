/*
 * Checks and formats of the form fields. The page defines the messages sTimeNotValid,
 * sDateNotValid, sValueNotValid and hSymbol (WEB-INF/jspf/scripts/format.jspf).
 */
function twoDigits(n)
{
    return (n < 10 ? '0' : '') + n;
}

/*
 * Writes the date typed in ctrl as dd/MM/yyyy (d/M/yy, d.M.yyyy... are read); an empty field is
 * accepted when bEmpty. Returns false, with a message, for a date that is not valid.
 */
function formatDate(ctrl, bEmpty)
{
    var s = ctrl.value.replace(/^\s+|\s+$/g, '');
    if (s.length == 0 && bEmpty)
        return true;
    var m = s.match(/^(\d{1,2})\D(\d{1,2})\D(\d{2}|\d{4})$/);
    if (m != null) {
        var d = parseInt(m[1], 10), mm = parseInt(m[2], 10) - 1, y = parseInt(m[3], 10);
        if (y < 100)
            y += 2000;
        var date = new Date(y, mm, d);
        if (date.getDate() == d && date.getMonth() == mm) {
            ctrl.value = twoDigits(d) + '/' + twoDigits(mm + 1) + '/' + y;
            return true;
        }
    }
    alert(sDateNotValid + ': ' + ctrl.value);
    ctrl.focus();
    return false;
}

/* true when ctrl holds an integer from min to max, or is empty when bEmpty */
function validateInt(ctrl, min, max, bEmpty)
{
    var s = ctrl.value.replace(/^\s+|\s+$/g, '');
    if (s.length == 0)
        return bEmpty == true;
    if (!/^-?\d+$/.test(s))
        return false;
    var n = parseInt(s, 10);
    return n >= min && n <= max;
}
