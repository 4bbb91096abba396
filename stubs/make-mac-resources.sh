#!/bin/sh
# Builds the zips and stand-in jars that the Mac OS X installers read from their class path
# (src/main/resources; their text files are kept there as they are). Run it from the project root
# after changing this script or the stand-ins; its output is committed. The printer driver
# installer jar is not made here: the Maven build makes it from the project's own classes.
set -e
R=src/main/resources
M=$R/native/macosx
A="ES Image Printer Driver.app/Contents/Resources"
D=/Applications/Utilities/es_image_printer_driver
T=$(mktemp -d)
trap 'rm -rf "$T"' EXIT

# zipdir <zip> <folder>: zips the folder's contents without a manifest
zipdir() { rm -f "$1"; jar --create --no-manifest --file "$1" -C "$2" .; }

# Stand-ins for outside programs (stubs/*.java) as runnable jars.
for s in InstallPdf2Tiff:$M/printer/install_es_pdf2tiff.jar FileSync:$R/es_file_sync.jar
do
	mkdir -p "$T/c/${s%%:*}"
	javac --release 17 -d "$T/c/${s%%:*}" "stubs/${s%%:*}.java"
	rm -f "${s#*:}"
	jar --create --file "${s#*:}" --main-class "${s%%:*}" -C "$T/c/${s%%:*}" .
done

# The printer driver: the app's Resources folder with the files the installer rewrites.
P="$T/driver/$A"
mkdir -p "$P/Java"
cp "src/main/registration/License Engine.xml" "$P/"
cat > "$P/sudopass" <<EOF
#!/bin/sh
# SUDO_ASKPASS helper: asks for the password in a window and prints it for sudo.
exec java -cp "\$(dirname "\$0")/Java/*" com.brivolor.installer.printer.MacOSXAskPass
EOF
cat > "$P/es_print" <<EOF
#!/bin/sh
# Run by CUPS-PDF after each print job (PostProcessing) with the job's PDF file.
exec "$D/$A/es_printjava" "\$@"
EOF
cat > "$P/es_printjava" <<EOF
#!/bin/sh
# Turns the printed PDF into a TIFF image beside it with the installed converter.
exec "$D/$A/Java/pdf2tiff" "\$1" "\${1%.pdf}.tif"
EOF
chmod 755 "$P/sudopass" "$P/es_print" "$P/es_printjava"
cat > "$P/Image Directory Import Engine.xml" <<EOF
<settings engine="Image Directory Import Engine">
  <inputDirectory>$D/tmp/cups</inputDirectory>
  <outputDirectory>$D</outputDirectory>
  <consoleProgramToExecute>$D/$A/es_printjava</consoleProgramToExecute>
</settings>
EOF
cat > "$P/File System Monitor Engine.xml" <<EOF
<settings engine="File System Monitor Engine">
  <directoryToMonitor>$D/tmp/cups</directoryToMonitor>
</settings>
EOF
cat > "$P/Printer Driver Launcher Engine.xml" <<EOF
<settings engine="Printer Driver Launcher Engine">
  <programToExecute>$D/$A/es_print</programToExecute>
</settings>
EOF
zipdir $M/printer/demo_printer_driver.zip "$T/driver"

# CUPS-PDF as a package whose payload the `open` stand-in copies under /.
for v in "" _pre_yosemite
do
	K="$T/cups$v/CUPS-PDF.pkg/Contents/Payload"
	mkdir -p "$K/etc/cups" "$K/usr/libexec/cups/backend"
	cp $M/printer/cups-pdf$v.conf "$K/etc/cups/cups-pdf.conf"
	cat > "$K/usr/libexec/cups/backend/cups-pdf" <<'EOF'
#!/bin/sh
# Stand-in for the CUPS-PDF backend: without arguments it names its device for CUPS; with a job
# (job-id user title copies options [file]) it writes the job, from the file or standard input,
# as <title>.pdf into the Out folder named in /etc/cups/cups-pdf.conf.
if [ $# -eq 0 ]; then echo 'file cups-pdf:/ "Virtual PDF Printer" "CUPS-PDF"'; exit 0; fi
out=$(sed -n 's/^Out //p' /etc/cups/cups-pdf.conf | head -n 1)
mkdir -p "$out" && cat "${6:-/dev/stdin}" > "$out/$(printf %s "$3" | tr -c 'A-Za-z0-9._-' _).pdf"
EOF
	chmod 755 "$K/usr/libexec/cups/backend/cups-pdf"
	zipdir $M/printer/cups-pdf_installer$v.zip "$T/cups$v"
done

# The products' apps, each with the licence file its registration looks for, and the manuals.
for p in picture_finder:"ES Picture Finder" clipboard_monitor:"ES Clipboard Monitor"
do
	mkdir -p "$T/${p%%:*}/${p#*:}.app/Contents/Resources"
	cp "src/main/registration/License Engine.xml" "$T/${p%%:*}/${p#*:}.app/Contents/Resources/"
	zipdir "$M/${p%%:*}/demo_${p%%:*}_engine.zip" "$T/${p%%:*}"
done
mkdir -p "$T/filesync/ES File Sync.app/Contents/Resources/Java"
cp $R/es_file_sync.jar "$T/filesync/ES File Sync.app/Contents/Resources/Java/"
zipdir $M/filesync/es_file_sync.zip "$T/filesync"
for p in printer:"ES Image Printer Driver" picture_finder:"ES Picture Finder" clipboard_monitor:"ES Clipboard Monitor" filesync:"ES File Sync"
do
	mkdir -p "$T/manual_${p%%:*}"
	printf '<html><head><title>%s User Manual</title></head>\n<body><h1>%s User Manual</h1><p>Install, register and use %s.</p></body></html>\n' "${p#*:}" "${p#*:}" "${p#*:}" > "$T/manual_${p%%:*}/user_manual.html"
	zipdir "$M/${p%%:*}/user_manual.zip" "$T/manual_${p%%:*}"
done
