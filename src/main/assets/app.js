// The page's list of files on the phone, and uploads to it. Served by ReceiveServer for the
// visitors' page and for the phone's own owner page (window.DROP_PC).
(function () {
  var $ = function (id) { return document.getElementById(id); };
  var list = $('list');

  function size(n) {
    if (n < 1024) return n + ' B';
    if (n < 1048576) return Math.round(n / 1024) + ' KB';
    if (n < 1073741824) return (n / 1048576).toFixed(1) + ' MB';
    return (n / 1073741824).toFixed(2) + ' GB';
  }

  function checked() {
    return Array.prototype.filter.call(list.querySelectorAll('input'), function (c) { return c.checked; });
  }

  function update() {
    $('delsel').disabled = checked().length === 0;
  }

  function row(f) {
    var li = document.createElement('li');
    var box = document.createElement('input');
    box.type = 'checkbox';
    box.value = f.name;
    box.onchange = update;
    var img = document.createElement('img');
    img.alt = '';
    img.src = '/thumb/' + encodeURIComponent(f.name);
    img.onerror = function () { img.hidden = true; };
    var a = document.createElement('a');
    a.href = '/f/' + encodeURIComponent(f.name);
    a.download = f.name;
    a.textContent = f.name;
    var info = document.createElement('small');
    info.className = 'muted';
    info.textContent = size(f.size) + (f.out ? (window.DROP_PC ? ' · offered to others' : ' · from the phone') : '');
    li.className = f.out ? 'out' : '';
    li.append(box, img, a, info);
    return li;
  }

  function load() {
    return fetch('/api/list', { cache: 'no-store' }).then(function (r) {
      if (!r.ok) throw new Error(r.status);
      return r.json();
    }).then(function (data) {
      $('offline').hidden = true;
      list.textContent = '';
      data.files.forEach(function (f) { list.appendChild(row(f)); });
      $('count').textContent = data.files.length ? '(' + data.files.length + ')' : '';
      $('empty').hidden = data.files.length > 0;
      $('selall').checked = false;
      update();
    }).catch(function () {
      $('offline').hidden = false;
    });
  }

  function upload(file) {
    var line = document.createElement('div');
    line.textContent = file.name + ': 0%';
    $('queue').appendChild(line);
    var ready = $('compress') && $('compress').checked && file.type === 'image/jpeg' && window.dropCompress
      ? window.dropCompress(file) : Promise.resolve(file);
    return ready.then(function (body) {
      return new Promise(function (done) {
        var x = new XMLHttpRequest();
        x.open('PUT', '/api/up?name=' + encodeURIComponent(file.name) + '&type=' + encodeURIComponent(file.type));
        x.upload.onprogress = function (e) {
          if (e.lengthComputable) line.textContent = file.name + ': ' + Math.round(e.loaded * 100 / e.total) + '%';
        };
        x.onload = function () {
          line.textContent = file.name + (x.status === 200 ? ': sent' : ': failed');
          done();
        };
        x.onerror = function () {
          line.textContent = file.name + ': failed';
          $('offline').hidden = false;
          done();
        };
        x.send(body);
      });
    }).then(load);
  }

  $('files').onchange = function () {
    var files = Array.prototype.slice.call(this.files);
    this.value = '';
    files.reduce(function (p, f) { return p.then(function () { return upload(f); }); }, Promise.resolve());
  };
  $('refresh').onclick = load;
  $('selall').onchange = function () {
    var on = this.checked;
    list.querySelectorAll('input').forEach(function (c) { c.checked = on; });
    update();
  };
  $('delsel').onclick = function () {
    var names = checked().map(function (c) { return c.value; });
    if (!names.length || !confirm('Delete ' + names.length + ' file(s) from the phone?')) return;
    fetch('/api/del', { method: 'POST', headers: { 'Content-Type': 'application/json' },
      body: JSON.stringify({ names: names }) }).then(load, load);
  };
  load();
})();
