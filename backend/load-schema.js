// Puts the app's classes and fields (schema.json) on the Parse Server, adding what is missing.
const schema = require('./schema.json');
const [url, appId, masterKey] = process.argv.slice(2);
const headers = { 'X-Parse-Application-Id': appId, 'X-Parse-Master-Key': masterKey, 'Content-Type': 'application/json' };

function field(type) {
  const [name, target] = type.split(':');
  return target ? { type: name, targetClass: target } : { type: name };
}

(async () => {
  for (const [className, fields] of Object.entries(schema)) {
    const current = await (await fetch(`${url}/schemas/${className}`, { headers })).json();
    const known = current.fields || {};
    const missing = {};
    for (const [name, type] of Object.entries(fields)) {
      if (!known[name]) missing[name] = field(type);
    }
    if (current.className && Object.keys(missing).length === 0) continue;
    const method = current.className ? 'PUT' : 'POST';
    const res = await fetch(`${url}/schemas/${className}`, { method, headers, body: JSON.stringify({ className, fields: missing }) });
    if (!res.ok) throw new Error(`${className}: ${await res.text()}`);
  }
})().catch((e) => { console.error(e.message); process.exit(1); });
