/* Injected by MainActivity into every page it commits and finishes; safe to run twice. */
(function () {
  var token = __SELLATOR_BRIDGE_TOKEN__;
  var css = __SELLATOR_APP_CSS__;
  var bridge = window.SellaTorAndroid;
  if (!bridge) return;
  var root = document.documentElement;

  if (!document.getElementById('sellator-app-css')) {
    var style = document.createElement('style');
    style.id = 'sellator-app-css';
    style.textContent = css;
    (document.head || root).appendChild(style);
  }

  function addDownloadsButton() {
    if (!document.body || document.getElementById('sellator-app-downloads')) return;
    var button = document.createElement('button');
    button.id = 'sellator-app-downloads';
    button.type = 'button';
    button.textContent = 'دانلودها';
    button.addEventListener('click', function () { bridge.openDownloads(token); });
    document.body.appendChild(button);
  }

  // Light backgrounds get dark bar icons, dark ones light icons.
  function updateSystemBars() {
    var rgb = [11, 14, 19];
    [document.body, root].some(function (element) {
      var match = element && getComputedStyle(element).backgroundColor.match(/[\d.]+/g);
      if (!match || (match.length > 3 && Number(match[3]) === 0)) return false;
      rgb = match.slice(0, 3).map(Number);
      return true;
    });
    var luminance = (0.2126 * rgb[0] + 0.7152 * rgb[1] + 0.0722 * rgb[2]) / 255;
    bridge.setLightSystemBars(token, luminance > 0.6);
  }

  if (!window.__sellatorAppCopyHooked) {
    window.__sellatorAppCopyHooked = true;
    document.addEventListener('copy', function (event) {
      var text = String(window.getSelection ? window.getSelection() : '');
      if (text.trim() && bridge.copyText(token, text)) event.preventDefault();
    }, true);
    if (navigator.clipboard && navigator.clipboard.writeText) {
      var writeText = navigator.clipboard.writeText.bind(navigator.clipboard);
      navigator.clipboard.writeText = function (text) {
        return bridge.copyText(token, String(text)) ? Promise.resolve() : writeText(text);
      };
    }
  }

  if (document.readyState === 'loading') {
    document.addEventListener('DOMContentLoaded', function () { addDownloadsButton(); updateSystemBars(); });
  } else {
    addDownloadsButton();
    updateSystemBars();
  }
})();
