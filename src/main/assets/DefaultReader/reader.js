/* Default HTML5 reader: shows an issue's tablet-optimized content; talks to the app through alert(). */
var app = (function () {
  var r = {}, dir = '', pages = [], arts = [], cur = -1, cat = null, art = null, pref = 'nextgen';

  function $(id) { return document.getElementById(id); }
  function send(o) { alert(JSON.stringify(o)); }

  function get(file, ok, ko) {
    var x = new XMLHttpRequest();
    x.onload = function () { if (x.responseText) ok(x.responseText); else ko(); };
    x.onerror = ko;
    try { x.open('GET', dir + file, true); x.send(); } catch (e) { ko(); }
  }

  // Loads the JSON files, each one that fails stays undefined.
  function getAll(files, done) {
    var out = {}, n = files.length;
    files.forEach(function (f) {
      function end() { if (--n === 0) done(out); }
      get(f, function (t) { try { out[f] = JSON.parse(t); } catch (e) {} end(); }, end);
    });
  }

  // #package/<id>/pub/<id>[/category/<name>] or #cover/package/<id>/pub/<id>/readerPref/<pref>[/nodownload]
  function route() {
    var p = location.hash.replace(/^#/, '').split('/');
    r = { cover: p[0] === 'cover', nodownload: p.indexOf('nodownload') >= 0 };
    for (var i = 0; i < p.length - 1; i++) {
      if (/^(package|pub|category|readerPref)$/.test(p[i])) r[p[i]] = decodeURIComponent(p[i + 1]);
    }
    dir = '../' + r['package'] + '/content/';
  }

  function pageArts(p) {
    return arts.filter(function (a) { return p && a.PublicationPageID === p.PublicationPageId; });
  }

  // A page file's images are relative to the content folder.
  function pageHtml(box, h) {
    box.innerHTML = h;
    var imgs = box.querySelectorAll('img');
    for (var k = 0; k < imgs.length; k++) {
      var src = imgs[k].getAttribute('src');
      if (src && !/^([a-z]+:|\/)/i.test(src)) imgs[k].setAttribute('src', dir + src);
    }
  }

  function show(i) {
    if (i < 0 || i >= pages.length || i === cur) return;
    cur = i;
    art = null;
    $('art').style.display = 'none';
    var p = pages[i], box = $('page'), list = $('list');
    $('pageNo').textContent = (i + 1) + ' / ' + pages.length;
    box.innerHTML = '';
    list.innerHTML = '';
    if (p.image) {
      box.innerHTML = '<img src="' + dir + p.image + '">';
    } else {
      get('page_' + p.PublicationPageId + '.html', function (h) { if (cur === i) pageHtml(box, h); }, function () {});
    }
    pageArts(p).forEach(function (a) {
      var li = document.createElement('li');
      li.innerHTML = a.Title;
      li.onclick = function () { openArticle(a); };
      list.appendChild(li);
    });
    if (p.PageCategory !== 'Ad' && p.PageCategory !== cat) {
      cat = p.PageCategory;
      $('cats').value = cat;
      send({ categoryChanged: cat });
    }
    send({ sendGoogleInfo: { module: 'nextgen', page: String(p.PageNumber || ''), tempName: p.image ? 'ad' : 'page', title: p.PageCategory } });
  }

  function openArticle(a) {
    art = a;
    var h = '<button onclick="app.closeArticle()">Sluiten</button> ' +
      '<button onclick="app.getSharingInfoForCurrentArticle()">Delen</button>' +
      '<h1>' + a.Title + '</h1><p class="intro">' + (a.IntroText || '') + '</p>';
    (a.Images || []).forEach(function (m, k) {
      h += '<figure><img src="' + dir + m.FileName + '" onclick="app.photo(' + k + ')"><figcaption>' +
        (m.Caption || '') + '</figcaption></figure>';
    });
    h += '<p class="author">' + (a.Author || '') + '</p><div>' + (a.HtmlText || '') + '</div>';
    $('art').innerHTML = h;
    $('art').style.display = 'block';
  }

  function showPreference() {
    $('pref').textContent = pref === 'nextgen' ? 'Voorkeur: digitaal' : 'Voorkeur: krant';
  }

  function start(files) {
    var pub = files['publication.json'];
    pages = (pub && pub.PublicationPages) || [];
    arts = files['articles.json'] || [];
    // Night-edition adverts: an extra page at their page number, showing their portrait image.
    (files['interstitial.json'] || []).forEach(function (ad) {
      var n = Math.max(0, Math.min(pages.length, (ad.page || 1) - 1));
      pages.splice(n, 0, { PageCategory: 'Ad', image: ad.image });
    });
    pages.forEach(function (p) {
      // Interstitial pages of the publication file show their advert folder's image.
      if (p.PageCategory === 'Ad' && !p.image) p.image = 'advertise_' + p.PublicationPageId + '/image.jpg';
    });
    if (r.cover) {
      if (pages[0] && !pages[0].image) {
        get('page_' + pages[0].PublicationPageId + '.html', function (h) { pageHtml($('coverPage'), h); }, function () {});
      }
      send({ onReady: true });
      return;
    }
    var cats = $('cats');
    pages.forEach(function (p) {
      if (p.PageCategory !== 'Ad' && !cats.querySelector('option[value="' + p.PageCategory + '"]')) {
        var o = document.createElement('option');
        o.value = o.textContent = p.PageCategory;
        cats.appendChild(o);
      }
    });
    var first = 0;
    for (var k = 0; r.category && k < pages.length; k++) {
      if (String(pages[k].PageCategory).toLowerCase() === r.category) { first = k; break; }
    }
    show(first);
    send({ onReady: true });
    send({ getSupplementsNotOpenedValue: true });
    send({ sendLinksToClient: [] });
  }

  window.addEventListener('load', function () {
    route();
    pref = r.readerPref || pref;
    showPreference();
    if (r.cover) {
      $('bar').style.display = $('page').style.display = $('nav').style.display = 'none';
      $('cover').style.display = 'block';
      $('cover').appendChild($('pref'));
      if (r.nodownload) $('dl').style.display = 'none';
    }
    // Links in pages and articles open in the app.
    document.addEventListener('click', function (e) {
      var t = e.target;
      while (t && t.tagName !== 'A') t = t.parentNode;
      if (t && /^https?:/.test(t.getAttribute('href') || '')) {
        e.preventDefault();
        send({ openUrl: t.href });
      }
    });
    var x0 = null;
    document.addEventListener('touchstart', function (e) { x0 = e.touches[0].clientX; });
    document.addEventListener('touchend', function (e) {
      var dx = e.changedTouches[0].clientX - x0;
      if (!art && Math.abs(dx) > 80) show(cur + (dx < 0 ? 1 : -1));
    });
    getAll(['publication.json', 'articles.json', 'interstitial.json'], start);
  });

  return {
    send: send,
    current: function () { return cur; },
    section: function (c) {
      for (var k = 0; k < pages.length; k++) if (pages[k].PageCategory === c) return show(k);
    },
    closeArticle: function () { art = null; $('art').style.display = 'none'; },
    photo: function (k) {
      send({ openImageViewer: { images: art.Images.map(function (m) {
        return { FileName: m.FileName, Id: m.Id, Caption: m.Caption || '' };
      }), index: k } });
    },
    togglePreference: function () {
      pref = pref === 'nextgen' ? 'replica' : 'nextgen';
      showPreference();
      send({ updateReaderPreference: pref });
    },
    getSharingInfoForCurrentArticle: function () {
      var a = art || pageArts(pages[cur])[0];
      if (a) send({ shareArticle: { title: a.Title, introduction: a.IntroText || '', url: a.ShareUrl || '' } });
    },
    state: { set: function (key, value) { if (key === 'currentPage') show(value); } },
    pages: {
      getIndexOfPage: function (n) {
        for (var k = 0; k < pages.length; k++) if (pages[k].PageNumber === n) return k;
        return 0;
      }
    },
    progress: {
      update: function (f) {
        $('prog').style.display = f >= 100 ? 'none' : 'block';
        $('progBar').style.width = f + '%';
      }
    },
    platform: {
      downloadButton: function (b) { $('dl').style.display = b ? '' : 'none'; },
      setReaderPreference: function (s) { pref = s; showPreference(); },
      setSupplementsNotOpenedValue: function (n, any) {
        $('sup').style.display = any ? 'inline-block' : 'none';
        $('badge').textContent = n > 0 ? n : '';
      }
    }
  };
})();
