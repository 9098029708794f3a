// Stand-in for the Google Books volumes API, which these machines can't reach: GET /books/v1/volumes?q=…&maxResults=…
// searches catalogue.json beside it, and /covers/<file> serves the cover images in covers/.
// Run: node stubs/books-api.js <port>   (it listens on 127.0.0.1 only)
const http = require('http');
const fs = require('fs');
const path = require('path');

const catalogue = JSON.parse(fs.readFileSync(path.join(__dirname, 'catalogue.json'), 'utf8'));
const port = Number(process.argv[2]);

function send(res, status, type, body) {
    res.writeHead(status, {'Content-Type': type});
    res.end(body);
}

function sendError(res, code, message) {
    send(res, code, 'application/json', JSON.stringify({error: {code, message}}));
}

http.createServer((req, res) => {
    const url = new URL(req.url, 'http://' + req.headers.host);
    const cover = /^\/covers\/([\w-]+\.png)$/.exec(url.pathname);
    const coverFile = cover && path.join(__dirname, 'covers', cover[1]);
    if (coverFile && fs.existsSync(coverFile)) return send(res, 200, 'image/png', fs.readFileSync(coverFile));
    if (url.pathname !== '/books/v1/volumes') return sendError(res, 404, 'Not Found');
    // URLSearchParams reads '+' as a space, so "a+b" and "a b" are the same two words
    const words = (url.searchParams.get('q') || '').toLowerCase().split(/\s+/).filter(Boolean);
    if (words.length === 0) return sendError(res, 400, 'Missing query.');
    const maxResults = Math.min(Number(url.searchParams.get('maxResults')) || 10, 40);
    const found = catalogue.filter(book => {
        const text = [book.title, ...(book.authors || []), book.publisher || ''].join(' ').toLowerCase();
        return words.every(word => text.includes(word));
    });
    const answer = {kind: 'books#volumes', totalItems: found.length};
    if (found.length > 0) {
        answer.items = found.slice(0, maxResults).map(({id, cover, ...volumeInfo}) => {
            volumeInfo.canonicalVolumeLink = 'https://books.google.com/books/about/?id=' + id;
            if (cover) volumeInfo.imageLinks = {smallThumbnail: `http://${req.headers.host}/covers/${cover}`};
            return {kind: 'books#volume', id, volumeInfo};
        });
    }
    send(res, 200, 'application/json; charset=UTF-8', JSON.stringify(answer));
}).listen(port, '127.0.0.1', () => console.log(`Books API stand-in: http://127.0.0.1:${port}/books/v1/volumes`));
