/*
 * Doors of listdoors.jsp: their status, polled from the door servlet, and the commands open,
 * unlock and relock. The page defines msgOpening and entityId; each door row holds the door image,
 * then the radio #priv<sn> or #comm<sn> and its label, then the lock control mark (edit.gif).
 */
var doors = {
    timer: null,
    // polls now, then again: every second while #fast is checked, else every 5 seconds
    onTimer: function () {
        if (this.timer)
            clearTimeout(this.timer);
        this.poll();
        var fast = document.getElementById('fast');
        this.timer = setTimeout(function () { doors.onTimer(); }, fast != null && fast.checked ? 1000 : 5000);
    },
    poll: function () {
        if (entityId > 0) {
            doorRequest('GET', 'door?entity=' + entityId, null);
        }
        else {
            var radios = document.getElementsByName('door');
            for (var i = 0; i < radios.length; i++)
                doorRequest('GET', 'door?sn=' + getSN(radios[i]), null);
        }
    }
};

function getSN(radio)
{
    return radio.id.substring(4);
}

function getRadio(sn)
{
    var radio = document.getElementById('priv' + sn);
    return radio != null ? radio : document.getElementById('comm' + sn);
}

function getSelectedDoor()
{
    var radios = document.getElementsByName('door');
    for (var i = 0; i < radios.length; i++)
        if (radios[i].checked)
            return radios[i];
    return null;
}

// a private door is always under lock control, a common one when it shows the edit mark
function isLockControl(radio)
{
    var td = radio.parentNode.nextSibling;
    return radio.id.indexOf('priv') == 0 || (td != null && td.innerHTML.indexOf('edit.gif') >= 0);
}

function showMessage(text)
{
    document.getElementById('message').innerHTML = text;
}

// lines S;sn;image;fault
function applyStatus(text)
{
    var lines = text.split('\r');
    for (var i = 0; i < lines.length; i++) {
        var fields = lines[i].split(';');
        if (fields[0] != 'S' || fields.length < 4)
            continue;
        var radio = getRadio(fields[1]);
        if (radio == null)
            continue;
        var img = radio.parentNode.previousSibling.firstChild;
        if (img.getAttribute('src') != fields[2])
            img.src = fields[2];
        img.style.border = fields[3] == '1' ? '3px solid red' : '';
        img.title = fields[3] == '1' ? 'fault' : '';
    }
}

function doorRequest(method, url, params)
{
    var xmlHttp = new XMLHttpRequest();
    if (method == 'GET')
        url += '&timeStamp=' + new Date().getTime();
    xmlHttp.open(method, url, true);
    xmlHttp.onreadystatechange = function () {
        if (xmlHttp.readyState != 4)
            return;
        if (xmlHttp.status == 401) {       // the session has ended
            clearTimeout(doors.timer);
            window.top.location = 'home.jsp';
        }
        else if (xmlHttp.status == 202)    // error text
            showMessage(xmlHttp.responseText);
        else if (xmlHttp.status == 200)
            applyStatus(xmlHttp.responseText);
    };
    if (params != null)
        xmlHttp.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');
    xmlHttp.send(params);
}

function onSelectDoor()
{
    var radio = getSelectedDoor();
    document.getElementById('open').disabled = radio == null;
    document.getElementById('unlock').disabled = document.getElementById('relock').disabled = radio == null || !isLockControl(radio);
}

function sendCommand(cmd)
{
    var radio = getSelectedDoor();
    if (radio != null)
        doorRequest('POST', 'door', 'sn=' + getSN(radio) + '&' + cmd + '=1');
}

function onOpen()
{
    var radio = getSelectedDoor();
    if (radio == null)
        return;
    showMessage(msgOpening + ' ' + radio.nextSibling.innerHTML);
    setTimeout(function () { showMessage(''); }, 3000);
    sendCommand('open');
}

function onUnlock()
{
    sendCommand('unlock');
}

function onLock()
{
    sendCommand('relock');
}

function iniPage()
{
    var radios = document.getElementsByName('door');
    for (var i = 0; i < radios.length; i++)
        radios[i].onclick = onSelectDoor;
    doors.onTimer();
}
