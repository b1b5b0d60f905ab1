#!/usr/bin/python3
"""Stands in for fluentd's forward input (in_forward), which the event reports (FluentLogger) send to.

Listens on 127.0.0.1:24224, decodes each msgpack event [tag, time, record] of every connection
and prints it as one line: "<time> <tag>: <record as JSON>". Needs Debian's python3-msgpack.

Usage: stubs/fluentd/fluentd.py   (stop it with Ctrl-C or kill)
"""
import json
import socketserver

import msgpack


class Handler(socketserver.BaseRequestHandler):
    def handle(self):
        unpacker = msgpack.Unpacker(raw=False)
        while True:
            data = self.request.recv(65536)
            if not data:
                return
            unpacker.feed(data)
            for tag, time, record in unpacker:
                print("%d %s: %s" % (time, tag, json.dumps(record, sort_keys=True)), flush=True)


class Server(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


Server(("127.0.0.1", 24224), Handler).serve_forever()
