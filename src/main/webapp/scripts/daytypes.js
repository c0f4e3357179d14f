/*
 * Day types of the holiday calendar (editcalendar.jsp). Each day cell (abbr='ag') of #tableDays is
 * a normal day (0), a mobile holiday (1, class dt1) or a fixed holiday (2, class dt2); a click sets
 * the type chosen in the legend (#dt_0, #dt_1, #dt_2), or else the next one. The page defines
 * dateFrom, 1 January of the year shown in the server's time zone, and loads format.js.
 */
var CALENDAR = 1;
var dayTypes = { mode: CALENDAR, readOnly: true, chosen: -1, days: [] };

function dayTypeOf(td)
{
    if (td.getElementsByClassName('dt2').length > 0)
        return 2;
    return td.getElementsByClassName('dt1').length > 0 ? 1 : 0;
}

function setDayType(day, type)
{
    day.type = type;
    if (type == 0) {
        day.td.innerHTML = day.type0Html;
        day.td.className = day.type0Class;
    }
    else {
        day.td.innerHTML = "<div class='dt26x26'><div class='dt" + type + "'><div>" + day.date
                + '/' + twoDigits(day.month + 1) + '</div></div></div>';
        day.td.className = '';
    }
}

function chooseDayType(type)
{
    dayTypes.chosen = type;
    for (var i = 0; i < 3; i++)
        document.getElementById('dt_' + i).style.outline = i == type ? '2px solid black' : '';
}

function initDayTypes(mode, readOnly)
{
    dayTypes.mode = mode;
    dayTypes.readOnly = readOnly;
    var rows = document.getElementById('tableDays').tBodies[0].rows;
    for (var month = 0; month < rows.length; month++) {
        var cells = rows[month].cells;
        for (var date = 1; date < cells.length; date++) {
            if (cells[date].getAttribute('abbr') != 'ag')
                continue;
            var day = { td: cells[date], month: month, date: date, type0Html: '&nbsp;', type0Class: '' };
            day.type = day.initial = dayTypeOf(day.td);
            if (day.type == 0) {
                day.type0Html = day.td.innerHTML;
                day.type0Class = day.td.className;
            }
            day.td.onmouseover = (function (day) {
                return function () {
                    document.getElementById('date').innerHTML = day.date + '/' + (day.month + 1) + '/' + dateFrom.getFullYear();
                };
            })(day);
            if (!readOnly)
                day.td.onclick = (function (day) {
                    return function () { setDayType(day, dayTypes.chosen >= 0 ? dayTypes.chosen : (day.type + 1) % 3); };
                })(day);
            dayTypes.days.push(day);
        }
    }
    if (!readOnly && document.getElementById('dt_0') != null)
        for (var i = 0; i < 3; i++) {
            var model = document.getElementById('dt_' + i);
            model.style.cursor = 'pointer';
            model.onclick = (function (i) { return function () { chooseDayType(i); }; })(i);
        }
}

function isModified()
{
    for (var i = 0; i < dayTypes.days.length; i++)
        if (dayTypes.days[i].type != dayTypes.days[i].initial)
            return true;
    return false;
}

/* one hidden field dt<milliseconds inside the day> = 0, 1 or 2 per day changed */
function appendToForm(form)
{
    for (var i = 0; i < dayTypes.days.length; i++) {
        var day = dayTypes.days[i];
        if (day.type == day.initial)
            continue;
        var when = new Date(dateFrom.getTime());
        when.setMonth(day.month, day.date);
        var input = document.createElement('input');
        input.type = 'hidden';
        input.name = 'dt' + when.getTime();
        input.value = day.type;
        form.appendChild(input);
    }
}
