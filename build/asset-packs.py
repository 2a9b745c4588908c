#!/usr/bin/python3
"""Writes the placeholder asset packs the photo screens unpack (BusinessControllers.unZipAssetsRes) into
src/main/assets: <kind>/<pack>.zip holding <pack>/<pack>.info and its files, beside <pack>.version; and the
bubble font fonts/meng.ttf. Pictures are plain solid shapes, the voice a short tone, the font's glyphs boxes.
Needs Debian's python3-fonttools and lame; run from the project root: /usr/bin/python3 build/asset-packs.py"""
import io, json, math, os, struct, subprocess, tempfile, wave, zipfile, zlib


def png(w, h, rgb, circle=False):
    r, g, b = (int(rgb[i:i + 2], 16) for i in (0, 2, 4))
    rows = b''
    for y in range(h):
        rows += b'\0'
        for x in range(w):
            inside = not circle or (x + .5 - w / 2) ** 2 + (y + .5 - h / 2) ** 2 <= (min(w, h) / 2) ** 2
            rows += bytes((r, g, b, 255 if inside else 0))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


def acv(*curves):
    """Photoshop curve file as GPUImageToneCurveFilter reads it: composite, red, green, blue (+ one unused);
    each point is (output, input) in 0-255."""
    data = struct.pack('>hh', 4, len(curves))
    for points in curves:
        data += struct.pack('>h', len(points)) + b''.join(struct.pack('>hh', out, inp) for inp, out in points)
    return data


def mp3(seconds, hz):
    pcm = io.BytesIO()
    with wave.open(pcm, 'wb') as w:
        w.setnchannels(1), w.setsampwidth(2), w.setframerate(22050)
        w.writeframes(b''.join(struct.pack('<h', int(12000 * math.sin(2 * math.pi * hz * i / 22050)))
                               for i in range(int(seconds * 22050))))
    with tempfile.TemporaryDirectory() as d:
        open(d + '/in.wav', 'wb').write(pcm.getvalue())
        subprocess.run(['lame', '--quiet', '-b', '32', '--noreplaygain', d + '/in.wav', d + '/out.mp3'], check=True)
        return open(d + '/out.mp3', 'rb').read()


def font():
    from fontTools.fontBuilder import FontBuilder
    from fontTools.pens.ttGlyphPen import TTGlyphPen
    def box(x0, y0, x1, y1):
        pen = TTGlyphPen(None)
        pen.moveTo((x0, y0)), pen.lineTo((x0, y1)), pen.lineTo((x1, y1)), pen.lineTo((x1, y0)), pen.closePath()
        return pen.glyph()
    fb = FontBuilder(1000, isTTF=True)
    fb.setupGlyphOrder(['.notdef', 'space', 'box'])
    fb.setupCharacterMap({0x20: 'space', **{c: 'box' for c in range(0x21, 0x7f)}})
    fb.setupGlyf({'.notdef': box(50, 0, 550, 700), 'space': TTGlyphPen(None).glyph(), 'box': box(80, 0, 520, 700)})
    fb.setupHorizontalMetrics({'.notdef': (600, 50), 'space': (600, 0), 'box': (600, 80)})
    fb.setupHorizontalHeader(ascent=800, descent=-200)
    fb.setupNameTable({'familyName': 'meng', 'styleName': 'Regular'})
    fb.setupOS2(sTypoAscender=800, usWinAscent=800, usWinDescent=200)
    fb.setupPost()
    out = io.BytesIO()
    fb.save(out)
    return out.getvalue()


def pack(kind, name, info, files):
    os.makedirs('src/main/assets/' + kind, exist_ok=True)
    with zipfile.ZipFile('src/main/assets/%s/%s.zip' % (kind, name), 'w', zipfile.ZIP_DEFLATED) as z:
        for path, data in [(name + '.info', json.dumps(info, ensure_ascii=False).encode())] + list(files.items()):
            z.writestr(zipfile.ZipInfo(name + '/' + path, (2016, 1, 1, 0, 0, 0)), data)
    open('src/main/assets/%s/%s.version' % (kind, name), 'w').write('{"version":1}\n')


same = [(0, 0), (255, 255)]
pack('filters', 'warm', [{'name': '暖色', 'icon': 'warm.png', 'fileName': 'warm.acv'}],
     {'warm.png': png(64, 64, 'ff9933'), 'warm.acv': acv(same, [(0, 0), (128, 176), (255, 255)], same,
                                                          [(0, 0), (128, 80), (255, 255)], same)})
pack('stickers', 'shapes', {'icon': 'icon.png', 'sort': 1, 'subStickers': ['red.png', 'blue.png']},
     {'icon.png': png(64, 64, '999999', True), 'red.png': png(240, 240, 'e02020', True), 'blue.png': png(100, 100, '2040e0')})
pack('bubbles', 'talk', [{'iconName': 'talk.png', 'defaultIconName': 'talk_icon.png', 'isDownload': 1, 'content': '汪!',
                          'textColor': '#ffffff', 'strokeWidth': 2, 'strokeColor': '#000000', 'edgeInsets': [20, 20, 20, 20]}],
     {'talk.png': png(200, 120, '20a040'), 'talk_icon.png': png(64, 64, '20a040')})
pack('sounds', 'voices', [{'name': '汪汪', 'icon': 'bark.png', 'fileName': 'bark.mp3'}],
     {'bark.png': png(64, 64, 'f0d020', True), 'bark.mp3': mp3(0.3, 660)})
os.makedirs('src/main/assets/fonts', exist_ok=True)
open('src/main/assets/fonts/meng.ttf', 'wb').write(font())
