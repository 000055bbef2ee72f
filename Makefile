# Builds the stand-in of the native web library (stubs/src/main/c), installs it where the parts
# load it on Linux, then builds everything and runs all tests.
JAVA_HOME ?= $(shell dirname $$(dirname $$(readlink -f $$(which javac))))
LIBRARY = stubs/target/libWibuCmWebLin.so

test: install
	xvfb-run -a mvn -B verify

install: $(LIBRARY)
	install -m 755 $(LIBRARY) /usr/lib/libWibuCmWebLin.so
	install -m 755 $(LIBRARY) /usr/lib/libWibuCmWebLin64.so

$(LIBRARY): stubs/src/main/c/WibuCmWeb.c
	mkdir -p stubs/target
	gcc -shared -fPIC -O2 -Wall -I$(JAVA_HOME)/include -I$(JAVA_HOME)/include/linux -o $@ $<

.PHONY: test install
