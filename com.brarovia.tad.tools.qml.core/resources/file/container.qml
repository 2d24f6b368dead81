import bb.cascades {{project.cascades.version}}

Container {
}
