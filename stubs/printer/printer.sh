#!/bin/sh
# Starts the printer stand-in (PrinterStandIn.java beside this file) on a pseudo-terminal that
# socat links at /dev/ttyS9. Usage: printer.sh LOG [--no-paper]
exec socat PTY,link=/dev/ttyS9,raw,echo=0 EXEC:"java $(dirname "$0")/PrinterStandIn.java $*"
