// Stand-in for the mail service of Parse Server (no mail can leave this machine):
// each mail, password-reset link included, is written as a text file to the folder
// given as options.folder.
const fs = require('fs');
const path = require('path');

module.exports = function FolderMailAdapter(options) {
  const folder = options.folder;
  fs.mkdirSync(folder, { recursive: true });
  return {
    sendMail({ to, subject, text }) {
      const name = `${Date.now()}-${String(to).replace(/[^A-Za-z0-9@._-]/g, '_')}.txt`;
      fs.writeFileSync(path.join(folder, name), `To: ${to}\nSubject: ${subject}\n\n${text}\n`);
      return Promise.resolve();
    },
  };
};
