// Re-encodes a JPEG photo in a canvas at high quality and the same size; resolves to the smaller of
// that and the original file.
window.dropCompress = function (file) {
  return createImageBitmap(file).then(function (bmp) {
    var c = document.createElement('canvas');
    c.width = bmp.width;
    c.height = bmp.height;
    c.getContext('2d').drawImage(bmp, 0, 0);
    return new Promise(function (done) {
      c.toBlob(function (blob) { done(blob && blob.size < file.size ? blob : file); }, 'image/jpeg', 0.9);
    });
  }).catch(function () { return file; });
};
