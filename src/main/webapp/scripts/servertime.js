/*
 * The clock of the server in #curtime, ticking every second. The page (tag ServerTime) defines
 * timeCur, the time of the server when the page was made, and weekDays from Sunday.
 */
(function () {
    var offset = timeCur.getTime() - new Date().getTime();
    function two(n)
    {
        return (n < 10 ? '0' : '') + n;
    }
    function tick()
    {
        var t = new Date(new Date().getTime() + offset);
        document.getElementById('curtime').innerHTML = weekDays[t.getDay()] + ' ' + two(t.getDate()) + '/' + two(t.getMonth() + 1)
                + '/' + t.getFullYear() + ' ' + two(t.getHours()) + ':' + two(t.getMinutes()) + ':' + two(t.getSeconds());
    }
    tick();
    setInterval(tick, 1000);
})();
