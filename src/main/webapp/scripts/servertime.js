/*
 * The clock of the server in #curtime, ticking every second. The page (tag ServerTime) defines
 * timeCur, the time of the server when the page was made, and weekDays from Sunday; format.js
 * gives twoDigits.
 */
(function () {
    var offset = timeCur.getTime() - new Date().getTime();
    function tick()
    {
        var t = new Date(new Date().getTime() + offset);
        document.getElementById('curtime').innerHTML = weekDays[t.getDay()] + ' ' + twoDigits(t.getDate()) + '/' + twoDigits(t.getMonth() + 1)
                + '/' + t.getFullYear() + ' ' + twoDigits(t.getHours()) + ':' + twoDigits(t.getMinutes()) + ':' + twoDigits(t.getSeconds());
    }
    tick();
    setInterval(tick, 1000);
})();
