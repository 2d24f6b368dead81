import bb.cascades {{project.cascades.version}}

Sheet {
    content: Page {
        content: Container {
        }
    }
}
