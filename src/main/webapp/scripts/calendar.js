/*
 * Date picker: show_calendar(popup, inputId) shows in the popup the month of the date in the field;
 * a click on a day writes it in the field as dd/MM/yyyy. The page fills Calendar.Months,
 * orderedWeekdays (from Monday) and firstDayOfWeek (WEB-INF/jspf/scripts/calendar.jspf), and loads
 * format.js.
 */
var Calendar = { Months: [], popup: null, input: null, month: null };

function show_calendar(popup, inputId)
{
    Calendar.popup = popup;
    Calendar.input = document.getElementById(inputId);
    var m = Calendar.input.value.match(/^(\d{2})\/(\d{2})\/(\d{4})$/);
    Calendar.month = m != null ? new Date(parseInt(m[3], 10), parseInt(m[2], 10) - 1, 1) : new Date();
    Calendar.month.setDate(1);
    Calendar.draw();
}

Calendar.draw = function ()
{
    var year = Calendar.month.getFullYear(), month = Calendar.month.getMonth();
    var html = "<table class='calendar'><tr><th><a href='javascript:Calendar.move(-1)'>&lt;</a>"
            + "<th colspan='5'>" + Calendar.Months[month] + ' ' + year
            + "<th><a href='javascript:Calendar.move(1)'>&gt;</a><tr>";
    for (var i = 0; i < 7; i++)
        html += '<th>' + orderedWeekdays[i];
    var offset = (Calendar.month.getDay() - firstDayOfWeek + 7) % 7;
    var days = new Date(year, month + 1, 0).getDate();
    for (var cell = 0; cell < offset + days; cell++) {
        var day = cell - offset + 1;
        html += (cell % 7 == 0 ? '<tr>' : '')
                + (day > 0 ? "<td><a href='javascript:Calendar.pick(" + day + ")'>" + day + '</a>' : '<td>');
    }
    html += "<tr><td colspan='7' align='right'><a href='javascript:Calendar.popup.hide()'>x</a></table>";
    Calendar.popup.show(Calendar.input, html);
};

Calendar.move = function (months)
{
    Calendar.month.setMonth(Calendar.month.getMonth() + months);
    Calendar.draw();
};

Calendar.pick = function (day)
{
    Calendar.input.value = twoDigits(day) + '/' + twoDigits(Calendar.month.getMonth() + 1) + '/' + Calendar.month.getFullYear();
    Calendar.popup.hide();
    if (Calendar.input.onchange)
        Calendar.input.onchange();
};
