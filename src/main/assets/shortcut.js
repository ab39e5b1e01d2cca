// The home-screen box: the page's address carries its key, so a shortcut made from it keeps working;
// Hide puts the box away for good on this device.
(function () {
  var box = document.getElementById('shortcut');
  if (!box) return;
  history.replaceState(null, '', '/?k=' + encodeURIComponent(box.dataset.key));
  if (localStorage.getItem('shortcut-hidden')) box.hidden = true;
  document.getElementById('shortcut-hide').onclick = function () {
    localStorage.setItem('shortcut-hidden', '1');
    box.hidden = true;
  };
})();
