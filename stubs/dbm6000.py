#!/usr/bin/env python3
"""Stand-in for the DBM-6000 server, the server that commands the door controllers; it is not part
of DinAccessWeb and is not rebuilt here. This plain stand-in answers what DinAccessWeb sends, from
what it was sent:

- UDP commands on --udp-port (the GeneralOption CmdUDP_Port): GET_VERSION (3) with the licence
  figures given on the command line, DOOR_CTRL (11) which keeps each door's state by SN,
  GET_DOOR_STATUS (18) from that state, LOAD_USER (12).
- The badge probe that DinAccessWeb sends to an IP door on UDP --badge-port (6200): the last badge
  presented, typed on the standard input as "badge <number> [<door id> [<reader type>]]".
- HTTP on --http-port (the GeneralOption WebServicePort, used from VersionDB 51): GET /ws/system
  and PUT /ws/users/<n>.

Each request received is printed on the standard output, one line each.
"""
import argparse
import json
import socketserver
import struct
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

GET_VERSION, DOOR_CTRL, LOAD_USER, GET_DOOR_STATUS = 3, 11, 12, 18
ALLOWED, UNLOCK, RELOCK = 2, 5, 6
PASSAGE_SECONDS = 3

args = None
lock = threading.Lock()
unlocked = set()      # SN of the doors unlocked by PC
passages = {}         # SN -> time of the last allowed passage
users = set()         # user numbers loaded
badge = (0, 0, 2)     # last badge presented: number, door id, reader type


def log(*words):
    print(*words, flush=True)


def cstring(s):
    return s.encode('cp1252') + b'\0'


def door_status(sn):
    """The 16-byte record DoorStatusUDP reads: online, state, id, door unit bits, two reader
    bytes, DBM bits (online 0x20, unlocked by PC 0x20000), a trailing short."""
    with lock:
        du = 0x01 if time.time() - passages.get(sn, 0) < PASSAGE_SECONDS else 0  # door switch
        dbm = 0x20 | (0x20000 if sn in unlocked else 0)
    return struct.pack('<BBhIBBIh', 1, 0, 0, du, 0, 0, dbm, 0)


class CommandHandler(socketserver.BaseRequestHandler):
    def handle(self):
        data, sock = self.request
        if len(data) < 3:
            return
        task, cmd = struct.unpack_from('<Bh', data)
        body = data[3:]
        answer = b''
        if cmd == GET_VERSION:
            log('GET_VERSION')
            answer = (cstring('DBM6000') + cstring(args.version) + cstring('STAND-IN')
                      + struct.pack('<BihhiBBB', 1, args.users, args.ctrl, args.entities, args.data, 1, 0,
                                    1 if args.dinlink else 0))
        elif cmd == DOOR_CTRL:
            sn, action = struct.unpack_from('<iB', body)
            operator = body[8:].split(b'\0')[0].decode('cp1252')
            with lock:
                if action == UNLOCK:
                    unlocked.add(sn)
                elif action == RELOCK:
                    unlocked.discard(sn)
                elif action == ALLOWED:
                    passages[sn] = time.time()
            log('DOOR_CTRL', sn, action, operator)
        elif cmd == GET_DOOR_STATUS:
            sns = [struct.unpack_from('<i', body, i)[0] for i in range(0, len(body) - 3, 4)]
            log('GET_DOOR_STATUS', *sns)
            answer = b''.join(struct.pack('<i', sn) + door_status(sn) for sn in sns)
        elif cmd == LOAD_USER:
            user_nb = struct.unpack_from('<i', body, 1)[0]
            with lock:
                users.add(user_nb)
            log('LOAD_USER', user_nb)
        else:
            log('UNKNOWN', cmd)
            sock.sendto(struct.pack('<BhB', task, cmd, 0) + b'unknown command', self.client_address)
            return
        sock.sendto(struct.pack('<BhB', task, cmd, 1) + answer, self.client_address)


class BadgeHandler(socketserver.BaseRequestHandler):
    """Answers 'A', the reader byte, a short, the badge number on 8 bytes, the door id on 2."""
    def handle(self):
        data, sock = self.request
        if not data.startswith(b'A'):
            return
        with lock:
            number, door, reader = badge
        log('BADGE_PROBE')
        sock.sendto(struct.pack('<cBhqH', b'A', 0x80 | reader, 0, number, door), self.client_address)


class WebServiceHandler(BaseHTTPRequestHandler):
    def answer(self, code, content):
        body = json.dumps(content).encode()
        self.send_response(code)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        log('WS GET', self.path)
        if self.path == '/ws/system':
            self.answer(200, {'name': 'DBM6000', 'version': args.version, 'users': args.users,
                              'dinAccessWeb': args.entities, 'dinLink': bool(args.dinlink)})
        else:
            self.answer(404, {'error': 'not found'})

    def do_PUT(self):
        content = self.rfile.read(int(self.headers.get('Content-Length', 0))).decode()
        log('WS PUT', self.path, content)
        if self.path.startswith('/ws/users/'):
            with lock:
                users.add(int(self.path[len('/ws/users/'):]))
            self.answer(200, {})
        else:
            self.answer(404, {'error': 'not found'})

    def log_message(self, *a):
        pass


def serve(server):
    threading.Thread(target=server.serve_forever, daemon=True).start()


def main():
    global args, badge
    p = argparse.ArgumentParser(description='Stand-in for the DBM-6000 server')
    p.add_argument('--host', default='127.0.0.1')
    p.add_argument('--udp-port', type=int, default=5550)
    p.add_argument('--badge-port', type=int, default=6200)
    p.add_argument('--http-port', type=int, default=8888)
    p.add_argument('--version', default='2.30')
    p.add_argument('--users', type=int, default=1000, help='licence: number of users')
    p.add_argument('--ctrl', type=int, default=10, help='licence: number of controllers')
    p.add_argument('--entities', type=int, default=10, help='licence: number of DinAccessWeb entities')
    p.add_argument('--data', type=int, default=0)
    p.add_argument('--dinlink', type=int, default=0)
    args = p.parse_args()
    serve(socketserver.ThreadingUDPServer((args.host, args.udp_port), CommandHandler))
    serve(socketserver.ThreadingUDPServer((args.host, args.badge_port), BadgeHandler))
    serve(ThreadingHTTPServer((args.host, args.http_port), WebServiceHandler))
    log('READY')
    for line in sys.stdin:
        words = line.split()
        if len(words) >= 2 and words[0] == 'badge':
            with lock:
                badge = (int(words[1]), int(words[2]) if len(words) > 2 else 1,
                         int(words[3]) if len(words) > 3 else 2)
            log('BADGE', *badge)
    while True:
        time.sleep(3600)


if __name__ == '__main__':
    main()
