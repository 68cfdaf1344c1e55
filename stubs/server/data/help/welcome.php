Welcome to the navigator.
The help pages are in this folder.
