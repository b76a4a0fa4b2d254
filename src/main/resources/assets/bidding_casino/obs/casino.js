/* Page contract: the page holds <div id="casino"></div>, defines window.OBS_TEXTS (key -> text), loads casino.js
   and calls window.renderCasino(root, snapshot, texts) with each new snapshot. Timers count from its arrival. */
(() => {
  const CSS = `.cz{font:600 15px/1.35 system-ui,"Segoe UI",Arial,sans-serif;color:#f1f5f9;display:flex;flex-wrap:wrap;
gap:10px;align-items:flex-start;text-shadow:0 1px 2px #000}
.cz-card{background:rgba(15,23,42,.82);border-radius:10px;padding:8px 12px;border-left:4px solid #64748b;min-width:220px;max-width:420px}
.cz-dim{opacity:.55}.cz-h{font-size:17px;font-weight:800;margin-bottom:3px}.cz-mute{color:#94a3b8;font-size:13px}
.cz-gold{color:#facc15}.cz-win{color:#4ade80}.cz-lose{color:#f87171}.cz-cmd{font-family:monospace;color:#fde68a}
.cz-chip{border-radius:6px;padding:0 6px;color:#0f172a;text-shadow:none}
.cz-bar{height:6px;background:#334155;border-radius:3px;margin:4px 0}.cz-bar div{height:100%;border-radius:3px}
.cz-seat{border-left:3px solid;padding-left:7px;margin-top:5px}
.cz-pc{display:inline-block;min-width:26px;margin-right:3px;text-align:center;background:#f8fafc;color:#0f172a;border-radius:4px;text-shadow:none}
.cz-red{color:#dc2626}.cz-score{outline:2px solid #facc15}`;
  let S = null, timer = 0;
  const esc = s => String(s ?? '').replace(/[&<>"]/g, c => `&#${c.charCodeAt(0)};`);
  const T = k => esc(S.x[k] || k);
  const clamp = v => Math.max(0, Math.min(1, v));
  const secs = ms => { const s = Math.max(0, Math.ceil(ms / 1000)); return `${Math.floor(s / 60)}:${String(s % 60).padStart(2, '0')}`; };
  const chip = (c, t) => `<span class="cz-chip" style="background:${esc(c)}">${esc(t)}</span>`;
  const card = (cls, color, html) => `<div class="cz-card ${cls}"${color ? ` style="border-color:${esc(color)}"` : ''}>${html}</div>`;
  const list = (title, rows, f) => rows && rows.length
      ? card('', '', `<div class="cz-h">${title}</div>` + rows.map(r => `<div>${f(r)}</div>`).join('')) : '';

  // Stage line of a seat with a view, from its reveal progress sT (0..1).
  function stage(t, v, st, sT) {
    const g = t.timing || {}, tick = Math.floor(Date.now() / 90);
    switch (t.view) {
      case 'poker': return v.slice(0, 5).map((c, k) => sT < g.first + k * g.step + g.flip / 2 ? '<span class="cz-pc">?</span>'
          : `<span class="cz-pc${c % 4 < 2 ? ' cz-red' : ''}${st.scoring && st.scoring[k] ? ' cz-score' : ''}">${esc((t.ranks || [])[c >> 2])}${'♥♦♠♣'[c % 4]}</span>`).join('');
      case 'keno': {
        const called = v.slice(5, 13).filter((n, k) => sT >= g.first + k * g.step), hit = n => called.includes(n);
        return `${T('casino_pick')} ${v.slice(0, 5).map(n => hit(n) ? `<b class="cz-win">${n}</b>` : n).join(' ')} · ${T('casino_hits')} ${v.slice(0, 5).filter(hit).length}`;
      }
      case 'roulette': return `${T('casino_pick')} ${v[1]} · ${T('casino_ball')} ${sT >= g.land ? `<b>${v[0]}</b>` : tick % 37}`;
      case 'jackpot': return `${T('casino_ball')} ${sT >= g.land ? `<b>${v[0]}</b>` : 1 + tick % (t.total || 100)}`;
      case 'crash': {
        const m = Math.pow(v[0] / 100, sT).toFixed(2);
        return `×${S.s.german ? m.replace('.', ',') : m}${t.target ? ` · ${T('casino_target')} ×${t.target}` : ''}`;
      }
    }
    return '';
  }

  function seat(t, st, sT) {
    let x = `<div class="cz-seat" style="border-color:${esc(st.color)}"><b>${esc(st.name)}</b> <span class="cz-mute">${esc(st.bet)}</span>`;
    if (st.horse > 0) x += ` · ${T('casino_horse')} ${st.horse}`;
    if (st.visual) x += `<div>${stage(t, st.visual, st, sT)}</div>`;
    if ('won' in st) {
      x += `<div class="${st.profit ? 'cz-win' : 'cz-lose'}">${T(st.profit ? 'casino_won' : 'casino_lost')} ${esc(st.multiplier)} · ${esc(st.payout)}`
          + (st.jackpot ? ` <span class="cz-gold">${T('casino_jackpot')}</span>` : '')
          + (st.big ? ` <span class="cz-gold">★ ${T('casino_big')}</span>` : '')
          + (st.streakText ? ` · ${esc(st.streakText)}` : '') + '</div>'
          + (st.detail ? `<div class="cz-mute">${esc(st.detail)}</div>` : '');
    }
    return x + '</div>';
  }

  function table(t, el) {
    // Between snapshots a PLAYING round advances by its nominal duration; the reveal snapshot settles it.
    const p = t.phase === 'PLAYING' ? Math.min(0.99, t.progress + el / (t.animMs || 4500)) : t.progress;
    let x = `<div class="cz-h">${chip(t.color, t.code)} ${esc(t.game)}</div>`;
    if (t.phase === 'JOINING') {
      x += `<div>${T('casino_joining')} ${Math.max(0, Math.ceil(t.joinLeft - el / 1000))}s</div><div class="cz-cmd">${esc(t.command)}</div>`;
    } else if (t.phase === 'PLAYING') {
      x += `<div class="cz-bar"><div style="width:${(p * 100).toFixed(1)}%;background:${esc(t.color)}"></div></div>`;
    } else {
      x += `<div><b>${T('casino_result')}</b>${t.big ? ` <span class="cz-gold">★ ${T('casino_big')}</span>` : ''}</div>`;
    }
    const seats = t.seats || [], span = 1 - 0.07 * Math.max(0, seats.length - 1);
    seats.forEach((st, i) => { x += seat(t, st, t.phase === 'RESULT' ? 1 : clamp((p - i * 0.07) / span)); });
    if (t.next && t.next.length) {
      x += `<div class="cz-mute">${T('casino_next')}: ${t.next.map(esc).join(', ')}`
          + (t.waiting > t.next.length ? ` +${t.waiting - t.next.length} ${T('casino_more')}` : '') + '</div>';
    }
    return card('', t.color, x);
  }

  function draw() {
    const s = S.s, el = Date.now() - S.t0;
    if (!s.enabled) { S.root.innerHTML = ''; return; }
    let h = card(s.status === 'ACTIVE' ? '' : 'cz-dim', '', `<div class="cz-h">${T('casino')}</div>`
        + (s.pot ? `<div>${T('casino_pot')}: <b class="cz-gold">${esc(s.pot)}</b></div>` : '')
        + (s.waiting > 0 ? `<div class="cz-mute">${T('casino_waiting')}: ${s.waiting}</div>` : ''));
    const b = s.bigwin;
    if (b && b.ageMs + el < b.durationMs) {
      h += card('', '#facc15', `<div class="cz-h cz-gold">${esc(b.title)}${b.jackpot ? ` · ${T('casino_jackpot')}` : ''}</div>`
          + `<div>${esc(b.name)} <span class="cz-mute">${esc(b.game)}</span></div><div class="cz-h cz-win">${esc(b.amount)} ${esc(b.multiplier)}</div>`);
    }
    if (s.happy && s.happy.remainingMs > el) h += card('', '#22c55e', `<b>${T('casino_happy')}</b> ${secs(s.happy.remainingMs - el)}<div>${esc(s.happy.text)}</div>`);
    if (s.lastCall) h += card('', '#f97316', `<b>${T('casino_last_call')}</b> ${secs(s.lastCall.remainingMs - el)}<div>${esc(s.lastCall.text)}</div>`);
    // A result stands 3 s in game and its end is not pushed, so stale results are dropped after 10 s.
    for (const t of s.tables || []) if (t.phase !== 'RESULT' || el < 10000) h += table(t, el);
    const g = s.guide;
    if (g) {
      h += card('', '#a78bfa', `<div class="cz-h">${esc(g.title)}</div><div class="cz-cmd">${esc(g.command)}</div>`
          + (g.games || []).map(r => `<div>${chip(r.color, r.code)} ${esc(r.name)} <span class="cz-gold">${esc(r.max)}</span> <span class="cz-mute">${T('casino_min')} ${esc(r.min)}</span></div>`).join('')
          + (g.thousand ? `<div class="cz-mute">${esc(g.thousand)}</div>` : '') + (g.example ? `<div class="cz-mute">${esc(g.example)}</div>` : ''));
    }
    h += list(T('casino_top'), s.top, r => `${esc(r.name)} <span class="cz-gold">${esc(r.amount)}</span> <span class="cz-mute">${esc(r.game)}</span>`);
    h += list(T('casino_recent'), s.recent, r => `${r.big ? `<span class="cz-gold">★</span> ` : ''}${esc(r.name)} <span class="cz-win">${esc(r.amount)}</span> ${esc(r.multiplier)} <span class="cz-mute">${esc(r.game)}</span>`);
    if (s.board) h += list(esc(s.board.title), s.board.players, r => `${esc(r.name)} <span class="cz-mute">${esc(r.detail)}</span>${r.streak ? ' ' + esc(r.streak) : ''}`);
    S.root.innerHTML = h;
  }

  window.renderCasino = (root, snapshot, texts) => {
    if (!document.getElementById('cz-css')) {
      const st = document.head.appendChild(document.createElement('style'));
      st.id = 'cz-css';
      st.textContent = CSS;
    }
    root.classList.add('cz');
    S = {root, s: snapshot || {}, x: texts || {}, t0: Date.now()};
    draw();
    if (!timer) timer = setInterval(draw, 100);
  };
})();
