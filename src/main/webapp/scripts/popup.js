/* A panel shown over the page, under a field: the hidden element of this id */
function Popup(id)
{
    this.div = document.getElementById(id);
}

Popup.prototype.show = function (anchor, html)
{
    var r = anchor.getBoundingClientRect();
    this.div.innerHTML = html;
    this.div.style.left = (r.left + window.pageXOffset) + 'px';
    this.div.style.top = (r.bottom + window.pageYOffset) + 'px';
    this.div.style.visibility = 'visible';
};

Popup.prototype.hide = function ()
{
    this.div.style.visibility = 'hidden';
};
