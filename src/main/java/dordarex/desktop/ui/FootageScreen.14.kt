package dordarex.desktop.ui
