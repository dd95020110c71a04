package dallavio.app
