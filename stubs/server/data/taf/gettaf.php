Try this navigator---Free navigation on your phone: http://roadatlas.example
