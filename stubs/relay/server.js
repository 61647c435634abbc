// Stand-in for the relay server (https://screen-relay.example) and the update server
// (https://updates.example), which can't be had here. One HTTPS server on 127.0.0.1 (port 443, or PORT):
//   POST /api/pair           pairs a code it was started with (CODES) to a fresh deviceId and token
//   Socket.IO                device:register, session:start, frame, session:stop
//   POST /viewer/stop        stands in for the viewer's stop: session:stop to the device
//   GET  /version.json       {versionCode: VERSION_CODE, versionName: VERSION_NAME}
//   GET  /screenmirror.apk   the file APK
// The last frame goes to OUT/last.jpg and the count of frames to OUT/frames. CERT and KEY are the
// PEM files that build/android.sh makes for both names.
const crypto = require('crypto');
const fs = require('fs');
const https = require('https');
const { Server } = require('socket.io');

const env = process.env;
const codes = (env.CODES || '').split(',').filter(Boolean);
const out = env.OUT || 'out';
const devices = new Map(); // token -> {deviceId, name}
let session = null; // {socket, timer}
let frames = 0;
fs.mkdirSync(out, { recursive: true });

const log = console.log;
const send = (res, status, body) => {
  res.writeHead(status, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(body));
};

function stopSession(reason) {
  if (!session) return;
  clearTimeout(session.timer);
  session.socket.emit('session:stop', { reason });
  log('session stopped:', reason);
  session = null;
}

const server = https.createServer({ cert: fs.readFileSync(env.CERT), key: fs.readFileSync(env.KEY) }, (req, res) => {
  let body = '';
  req.on('data', (chunk) => { body += chunk; });
  req.on('end', () => {
    const route = `${req.method} ${req.url.split('?')[0]}`;
    if (route === 'POST /api/pair') {
      let ask = {};
      try { ask = JSON.parse(body); } catch (e) { /* no JSON: no code */ }
      if (!codes.includes(ask.code)) {
        log('pair refused:', ask.code);
        return send(res, 404, { error: 'Unknown or expired pairing code' });
      }
      const device = { deviceId: crypto.randomUUID(), name: ask.deviceName || 'device' };
      const token = crypto.randomBytes(24).toString('hex');
      devices.set(token, device);
      log('paired:', ask.code, device.deviceId, device.name);
      return send(res, 200, { deviceId: device.deviceId, token });
    }
    if (route === 'POST /viewer/stop') {
      stopSession('Stopped by the viewer');
      return send(res, 200, { stopped: true });
    }
    if (route === 'GET /version.json') {
      return send(res, 200, { versionCode: Number(env.VERSION_CODE || 1), versionName: env.VERSION_NAME || '1.0' });
    }
    if (route === 'GET /screenmirror.apk' && env.APK) {
      log('apk sent');
      res.writeHead(200, { 'Content-Type': 'application/vnd.android.package-archive' });
      return fs.createReadStream(env.APK).pipe(res);
    }
    send(res, 404, { error: 'Not found' });
  });
});

new Server(server).on('connection', (socket) => {
  socket.on('device:register', (ask) => {
    const device = devices.get(ask && ask.token);
    if (!device) {
      log('register denied');
      return socket.emit('register:denied', { reason: 'Unknown device token' });
    }
    socket.data.device = device;
    log('registered:', device.name);
    socket.emit('register:ok', { deviceName: device.name });
  });
  socket.on('session:start', (ask) => {
    if (!socket.data.device) return;
    stopSession('Replaced by a new session');
    const seconds = Number(ask && ask.durationSec) || 0;
    session = { socket, timer: setTimeout(() => stopSession('Time is up'), seconds * 1000) };
    log('session started:', seconds, 's');
  });
  socket.on('frame', (frame) => {
    if (!session || session.socket !== socket || !frame || !frame.jpeg) return;
    const jpeg = Buffer.from(frame.jpeg, 'base64');
    frames += 1;
    fs.writeFileSync(`${out}/last.jpg`, jpeg);
    fs.writeFileSync(`${out}/frames`, String(frames));
    if (frames === 1) log('first frame:', jpeg.length, 'bytes');
  });
  // onAny: socket.on drops an event that comes in one batch with the disconnect (socket.io#5213).
  socket.onAny((event) => {
    if (event !== 'session:stop' || !session || session.socket !== socket) return;
    clearTimeout(session.timer);
    session = null;
    log('session stopped by the device');
  });
  socket.on('disconnect', () => log('disconnected'));
});

server.listen(Number(env.PORT || 443), '127.0.0.1', () => log('listening'));
