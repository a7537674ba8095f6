document.dispatchEvent(new Event('newMessage'));
